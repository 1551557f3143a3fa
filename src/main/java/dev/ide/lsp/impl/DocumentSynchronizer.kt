package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object DocumentSynchronizer {
    @JvmStatic
    fun synchronize(project: Project, file: VirtualFile) {}
}
