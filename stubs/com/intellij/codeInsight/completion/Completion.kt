// Stand-in for the IntelliJ Platform code completion: the contributors plugin.xml registers fill a result set, which
// collects the lookup elements offered at the caret.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

abstract class CompletionContributor {
    /**
     * Empty here, while IntelliJ's runs the providers registered with extend().
     */
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

    companion object {
        @JvmField
        val EP = ExtensionPointName<CompletionContributor>("com.intellij.completion.contributor")
    }
}

class CompletionParameters(val editor: Editor, val originalFile: PsiFile, val offset: Int)

class CompletionResultSet {
    val elements = mutableListOf<LookupElement>()

    fun addElement(element: LookupElement) {
        elements.add(element)
    }
}
