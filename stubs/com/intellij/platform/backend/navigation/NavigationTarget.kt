// Stand-in for the IntelliJ Platform navigation targets: where a symbol is, as a file and an offset in it.
package com.intellij.platform.backend.navigation

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.presentation.TargetPresentation

class NavigationRequest private constructor(val file: VirtualFile, val offset: Int) {
    companion object {
        @JvmStatic
        fun sourceNavigationRequest(project: Project, file: VirtualFile, offset: Int, elementRange: TextRange?): NavigationRequest? =
            NavigationRequest(file, offset)
    }
}

interface NavigationTarget {
    fun createPointer(): Pointer<out NavigationTarget>
    fun computePresentation(): TargetPresentation
    fun navigationRequest(): NavigationRequest?
}
