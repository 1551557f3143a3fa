// Stand-in for the IntelliJ Platform formatting services: Reformat Code hands a file, or a range of it, to the first
// service plugin.xml registers that can format the file.
package com.intellij.formatting.service

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface FormattingService {
    fun canFormat(file: PsiFile): Boolean
    fun formatElement(element: PsiElement, canChangeWhiteSpacesOnly: Boolean): PsiElement
    fun formatElement(element: PsiElement, range: TextRange, canChangeWhiteSpacesOnly: Boolean): PsiElement

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<FormattingService>("com.intellij.formattingService")
    }
}
