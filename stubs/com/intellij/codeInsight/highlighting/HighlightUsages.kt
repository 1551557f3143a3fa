// Stand-in for the IntelliJ Platform Highlight Usages in File: a handler finds its targets, lets one be chosen and
// computes the read and write usages that the editor then highlights (kept in lists here).
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

abstract class HighlightUsagesHandlerBase<T : PsiElement>(protected val myEditor: Editor, protected val myFile: PsiFile) {
    protected val myReadUsages = ArrayList<TextRange>()
    protected val myWriteUsages = ArrayList<TextRange>()

    val readUsages: List<TextRange> get() = myReadUsages
    val writeUsages: List<TextRange> get() = myWriteUsages

    abstract fun getTargets(): List<T>
    abstract fun selectTargets(targets: List<T>, selectionConsumer: Consumer<in List<T>>)
    abstract fun computeUsages(targets: List<T>)

    fun highlightUsages() = selectTargets(getTargets()) { computeUsages(it) }
}

interface HighlightUsagesHandlerFactory {
    fun createHighlightUsagesHandler(editor: Editor, file: PsiFile): HighlightUsagesHandlerBase<*>?
}
