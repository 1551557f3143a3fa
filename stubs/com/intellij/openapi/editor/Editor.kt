// Stand-in for the IntelliJ Platform text editors: a document shown for a file, with a caret.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class CaretModel {
    var offset = 0
        private set

    fun moveToOffset(offset: Int) { this.offset = offset }
}

interface Editor : UserDataHolder {
    val project: Project?
    val document: Document
    val caretModel: CaretModel
    val virtualFile: VirtualFile?
    val lineHeight: Int get() = 16
}

class EditorImpl(override val project: Project?, override val virtualFile: VirtualFile?, override val document: Document) :
    UserDataHolderBase(), Editor {
    override val caretModel = CaretModel()
}
