// Stand-in for the IntelliJ Platform Extend Selection: the ranges a handler offers around the caret.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface ExtendWordSelectionHandler {
    fun canSelect(e: PsiElement): Boolean
    fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange>?
}
