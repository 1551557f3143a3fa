// Stand-in for the IntelliJ Platform PSI manager: one PsiFile per valid file, and the Kotlin lookups of PSI files
// and documents.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Unlike the platform's abstract PsiFileImpl, which builds a tree, this one holds only the project
 * and virtual file.
 */
class PsiFileImpl(private val project: Project, private val virtualFile: VirtualFile) : UserDataHolderBase(), PsiFile {
    override fun getProject() = project
    override fun getVirtualFile() = virtualFile
    override fun toString() = "PsiFile:" + virtualFile.name
}

@Service(Service.Level.PROJECT)
class PsiManager(private val project: Project) {
    private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

    fun findFile(file: VirtualFile): PsiFile? =
        if (!file.isValid || file.isDirectory) null else files.computeIfAbsent(file) { PsiFileImpl(project, it) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)!!
    }
}
