/*
 * Resolves a language-server symbol to a search target. It finds the symbol's configuration, the
 * file at its document URI and that file's PSI document, then runs a suspending lookup that blocks
 * the calling background thread.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.util.concurrency.ThreadingAssertions

class LanguageServerSymbolSearchTargetFactory : SymbolSearchTargetFactory<LanguageServerSourceSymbol> {

  override fun searchTarget(project: Project, symbol: LanguageServerSourceSymbol): SearchTarget? {
    ThreadingAssertions.assertBackgroundThread()
    ThreadingAssertions.assertReadAccess()
    // If any step cannot be resolved, the result is null and the symbol gets no search target.
    val configuration = symbol.configurationId.find(project) ?: return null
    val file = configuration.findFile(symbol.documentUri) ?: return null
    val psiFile = file.findPsiFile(project) ?: return null
    val document = psiFile.fileDocument
    // Blocks while read access is held until lookUp returns; cancelling the caller's progress also
    // cancels the lookup.
    return runBlockingCancellable {
      with(SymbolSearchTargetLookup(configuration, symbol, document)) { lookUp() }
    }
  }
}
