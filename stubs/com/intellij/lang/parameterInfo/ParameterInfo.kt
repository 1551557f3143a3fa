// Stand-in for the IntelliJ Platform parameter info: a handler finds the owner of the call at the caret and the items
// to show; the hint it shows is recorded; each item's presentation (text and highlighted range) is recorded too.
package com.intellij.lang.parameterInfo

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Color

interface ParameterInfoHandler<O : Any, P : Any> {
    fun findElementForParameterInfo(context: CreateParameterInfoContext): O?
    fun showParameterInfo(element: O, context: CreateParameterInfoContext)
    fun updateUI(p: P, context: ParameterInfoUIContext)

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ParameterInfoHandler<*, *>>("com.intellij.codeInsight.parameterInfo")
    }
}

class CreateParameterInfoContext(val editor: Editor, val file: PsiFile, val offset: Int) {
    var itemsToShow: Array<out Any>? = null
    var hintOwner: PsiElement? = null

    fun showHint(element: PsiElement, offset: Int, handler: ParameterInfoHandler<*, *>) {
        // Records the owner only; offset and handler are ignored and no hint is shown.
        hintOwner = element
    }
}

class ParameterInfoUIContext(val parameterOwner: PsiElement) {
    val defaultParameterColor: Color = Color.WHITE
    var text: String? = null
    var highlightStartOffset = -1
    var highlightEndOffset = -1

    fun setupUIComponentPresentation(
        text: String, highlightStartOffset: Int, highlightEndOffset: Int,
        isDisabled: Boolean, strikeout: Boolean, isDisabledBeforeHighlight: Boolean, background: Color,
    ): String {
        this.text = text
        this.highlightStartOffset = highlightStartOffset
        this.highlightEndOffset = highlightEndOffset
        return text
    }
}
