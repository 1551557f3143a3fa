// Stand-in for the IntelliJ Platform search scopes: a scope accepts files, all of a project's by default.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class SearchScope {
    abstract fun contains(file: VirtualFile): Boolean
}

open class GlobalSearchScope(val project: Project?) : SearchScope() {
    /**
     * Accepts every file, so projectScope here also takes files outside the project, unlike the
     * platform.
     */
    override fun contains(file: VirtualFile): Boolean = true

    companion object {
        @JvmStatic
        fun allScope(project: Project) = GlobalSearchScope(project)
        @JvmStatic
        fun projectScope(project: Project) = GlobalSearchScope(project)
    }
}
