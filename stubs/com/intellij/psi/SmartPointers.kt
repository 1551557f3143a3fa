// Stand-in for the IntelliJ Platform smart pointers: a range of a file that follows the edits of its document.
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * The platform's SmartPsiFileRange is an interface, but here it is a final class over a range
 * marker.
 */
class SmartPsiFileRange internal constructor(val project: Project, private val file: PsiFile, private val marker: RangeMarker) {
    val virtualFile: VirtualFile get() = file.virtualFile
    val psiRange: TextRange? get() = marker.textRange.takeIf { marker.isValid && file.isValid }
    val range: Segment? get() = psiRange?.let { object : Segment { override val startOffset = it.startOffset; override val endOffset = it.endOffset } }
    fun dereference(): PsiFile? = file.takeIf { it.isValid }
}

@Service(Service.Level.PROJECT)
class SmartPointerManager(private val project: Project) {
    fun createSmartPsiFileRangePointer(file: PsiFile, range: TextRange) =
        SmartPsiFileRange(project, file, file.fileDocument.createRangeMarker(range))

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)!!
    }
}
