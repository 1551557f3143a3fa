package dev.j_a.ide.lsp.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/** The file an editor shows. */
object EditorFileUtil {
    fun getVirtualFile(editor: Editor): VirtualFile? = editor.virtualFile ?: FileDocumentManager.getInstance().getFile(editor.document)

    fun getFile(editor: Editor): VirtualFile? = getVirtualFile(editor)
}
