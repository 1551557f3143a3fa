// Stand-in for the IntelliJ Platform code insight action handlers: what an editor action such as Go to Super runs.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface CodeInsightActionHandler {
    fun invoke(project: Project, editor: Editor, psiFile: PsiFile)
    fun startInWriteAction(): Boolean = true
}
