package dev.ide.lsp.features.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LookupElementDocumentationTargetProvider
import com.intellij.psi.PsiFile

/** The documentation of a selected completion item that a language server offered. */
class LanguageServerLookupDocumentationTargetProvider : LookupElementDocumentationTargetProvider {
    /**
     * Lookup elements from other contributors give null, leaving them to other providers.
     */
    override fun documentationTarget(psiFile: PsiFile, element: LookupElement, offset: Int): DocumentationTarget? =
        element.`object` as? LanguageServerDocumentationSymbol
}
