/*
 * Offers the same DocumentColorInlayProvider object for every registered language. The provider's
 * language server check, not the file's language, therefore decides whether hints appear, and
 * DumbAware lets this run during indexing.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsProviderFactory
import com.intellij.lang.Language
import com.intellij.openapi.project.DumbAware

class DocumentColorInlayProviderFactory : InlayHintsProviderFactory, DumbAware {
    override fun getLanguages(): Iterable<Language> = Language.getRegisteredLanguages()
    override fun getProvidersInfoForLanguage(language: Language): List<InlayHintsProvider<out Any>> = listOf(DocumentColorInlayProvider)
}
