package dev.ide.lsp.features.rename

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class InteractiveRenameLambda(
    private val renamer: LanguageServerChoosingRenamer,
    private val project: Project,
    private val file: VirtualFile,
    private val editor: Editor,
    private val document: Document,
    private val offset: Int,
) {
    suspend operator fun invoke() {
        // Try renaming via linked editing ranges first.
        val renamed = renamer.renameWithLinkedEditingRanges(project, file, editor, document, offset)
        if (renamed) return

        // Otherwise fall back to the interactive language server rename.
        renamer.performInteractiveLanguageServerRename(project, file, editor, offset)
    }
}
