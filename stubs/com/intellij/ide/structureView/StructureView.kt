// Stand-in for the IntelliJ Platform structure view: a builder creates the model of an editor's file, whose root
// element's children are the tree the Structure tool window shows.
package com.intellij.ide.structureView

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface StructureViewModel {
    val root: StructureViewTreeElement
    fun getCurrentEditorElement(): Any?

    interface ElementInfoProvider {
        fun isAlwaysShowsPlus(element: StructureViewTreeElement): Boolean
        fun isAlwaysLeaf(element: StructureViewTreeElement): Boolean
    }
}

open class StructureViewModelBase(val psiFile: PsiFile, val editor: Editor?, override val root: StructureViewTreeElement) : StructureViewModel {
    /**
     * Always null here, unlike the platform, which gives the element at the caret.
     */
    override fun getCurrentEditorElement(): Any? = null
}

interface StructureViewBuilder

abstract class TreeBasedStructureViewBuilder : StructureViewBuilder {
    abstract fun createStructureViewModel(editor: Editor?): StructureViewModel
}
