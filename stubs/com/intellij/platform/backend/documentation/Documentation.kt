// Stand-in for the IntelliJ Platform documentation: providers give the targets at an offset of a file; a target
// computes its documentation, maybe asynchronously, as HTML; computeHtml does what the documentation popup does.
package com.intellij.platform.backend.documentation

import com.intellij.psi.PsiFile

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

suspend fun DocumentationTarget.computeHtml(): String? = when (val result = computeDocumentation()) {
    is DocumentationResult.Documentation -> result.html
    is DocumentationResult.AsyncDocumentation -> result.supplier()?.html
    null -> null
}
