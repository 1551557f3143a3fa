/*
 * Finds the types of a language-server symbol by asking its server for type definitions at the
 * symbol's position. Any other kind of symbol, or one whose configuration can't be found in its
 * project, gives an empty list. The lookup runs as a coroutine that this call waits on.
 */
package dev.ide.lsp.features.typeDefinition

import com.intellij.codeInsight.navigation.SymbolTypeProvider
import com.intellij.model.Symbol
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import dev.ide.lsp.features.references.symbol.LanguageServerSymbol
import dev.ide.lsp.features.references.symbol.LanguageServerTargetSymbol

class LanguageServerSymbolTypeProvider : SymbolTypeProvider {
    override fun getSymbolTypes(project: Project, symbol: Symbol): List<Symbol?> {
        if (symbol !is LanguageServerSymbol) {
            return emptyList()
        }
        val symbolProject = symbol.project
        val configuration = symbol.configurationId.find(symbolProject)
        if (configuration == null) {
            return emptyList()
        } else {
            // Target symbols are queried at their source URI and range, not at their own document
            // URI and range.
            val (uri, textRange) = if (symbol is LanguageServerTargetSymbol) {
                Pair(
                    symbol.sourceDocumentUri,
                    symbol.sourceTextRange
                )
            } else {
                Pair(symbol.documentUri, symbol.documentTextRange)
            }
            // Waits on the suspend lookup here, and a cancelled progress indicator cancels it.
            return runBlockingCancellable {
                findTypeDefinitionSymbols(configuration, uri, symbolProject, textRange)
            }
        }
    }
}
