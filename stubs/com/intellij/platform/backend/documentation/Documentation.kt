// Stand-in for the IntelliJ Platform documentation: a target computes the HTML of the documentation popup, at once or
// asynchronously; the popup of a completion item asks the lookup element target providers plugin.xml registers.
package com.intellij.platform.backend.documentation

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import kotlinx.coroutines.runBlocking

interface DocumentationTarget {
    fun computeDocumentation(): DocumentationResult?
}

interface DocumentationTargetProvider {
    fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget>
}

sealed interface DocumentationResult {
    class Documentation(val html: String) : DocumentationResult
    class AsyncDocumentation(val supplier: suspend () -> Documentation?) : DocumentationResult

    companion object {
        @JvmStatic
        fun documentation(html: String): Documentation = Documentation(html)
        @JvmStatic
        fun asyncDocumentation(supplier: suspend () -> Documentation?): DocumentationResult = AsyncDocumentation(supplier)
    }
}

interface LookupElementDocumentationTargetProvider {
    fun documentationTarget(psiFile: PsiFile, element: LookupElement, offset: Int): DocumentationTarget?

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<LookupElementDocumentationTargetProvider>("com.intellij.platform.backend.documentation.lookupElementTargetProvider")
    }
}

/** The HTML the documentation popup shows for [target]. */
fun documentationHtml(target: DocumentationTarget): String? = when (val result = target.computeDocumentation()) {
    is DocumentationResult.Documentation -> result.html
    is DocumentationResult.AsyncDocumentation -> runBlocking { result.supplier()?.html }
    null -> null
}
