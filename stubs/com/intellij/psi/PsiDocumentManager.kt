// Stand-in for the IntelliJ Platform PSI document manager: documents are always committed here.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/**
 * Commits here do nothing, whereas the platform's commits sync PSI with documents.
 */
@Service(Service.Level.PROJECT)
class PsiDocumentManager(val project: Project) {
    fun commitAllDocuments() {}
    fun commitAllDocumentsUnderProgress(): Boolean = true
    fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)!!
    }
}
