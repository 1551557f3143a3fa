// Stand-in for the IntelliJ Platform smart pointers: a range of a file that follows the edits of its document.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange

interface SmartPsiFileRange {
    val project: Project
    val range: Segment?
    fun dereference(): PsiFile?
}

class SmartPointerManager(private val project: Project) {
    fun createSmartPsiFileRangePointer(file: PsiFile, range: TextRange): SmartPsiFileRange {
        val marker = file.fileDocument.createRangeMarker(range)
        return object : SmartPsiFileRange {
            override val project get() = this@SmartPointerManager.project
            override val range: Segment? get() = marker.takeIf { it.isValid }?.let {
                object : Segment { override val startOffset = it.startOffset; override val endOffset = it.endOffset }
            }
            override fun dereference(): PsiFile? = file.takeIf { it.isValid }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = SmartPointerManager(project)
    }
}
