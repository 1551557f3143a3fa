// Stand-in for the IntelliJ Platform code style manager: Reformat Code of a file or a range, through the first
// formatting service that can format the file; it runs in a write command on the EDT.
package com.intellij.psi.codeStyle

import com.intellij.formatting.service.FormattingService
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

@Service(Service.Level.PROJECT)
class CodeStyleManager(val project: Project) {
    private fun service(file: PsiFile) = FormattingService.EP_NAME.extensionList.firstOrNull { it.canFormat(file) }

    fun reformat(element: PsiElement): PsiElement =
        service(element.containingFile)?.formatElement(element, false) ?: element

    fun reformatRange(element: PsiElement, startOffset: Int, endOffset: Int): PsiElement =
        service(element.containingFile)?.formatElement(element, TextRange(startOffset, endOffset), false) ?: element

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CodeStyleManager = project.getService(CodeStyleManager::class.java)!!
    }
}
