/*
 * Turns reference ranges reported by a language server into UsageInfo entries and appends them to
 * a list owned by the caller. Each call builds the entry inside a read action, because resolving
 * the range inspects PSI, and then adds it.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement

class CollectUsageInfo(
    private val usages: MutableList<UsageInfo>,
    private val name: String
) {

    suspend operator fun invoke(
        configuration: LanguageServerConfiguration<*>,
        file: PsiFile,
        range: TextRange
    ): Boolean {
        val info = readAction {
            createUsageInfo(configuration, file, range, name)
        }
        usages.add(info)
        // The result is always true, whatever range was added.
        return true
    }

    private fun createUsageInfo(
        configuration: LanguageServerConfiguration<*>,
        file: PsiFile,
        range: TextRange,
        name: String
    ): UsageInfo {
        // The language's client customization decides which element counts as the name at the
        // range.
        val languageSyntaxSupport = configuration.descriptor.clientCustomization.languageSyntaxSupport

        // Fall back to a fake element when no name identifier is found at the range
        val element = languageSyntaxSupport.findNameIdentifierElement(file, range, false)
            ?: LanguageServerFakePsiElement(file, range, name, null)

        // The false flag marks each entry as a code usage, not a non-code usage.
        return UsageInfo(element, false)
    }
}
