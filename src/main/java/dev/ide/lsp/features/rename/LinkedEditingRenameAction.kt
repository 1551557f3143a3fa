package dev.ide.lsp.features.rename

import com.intellij.openapi.editor.Editor
import com.intellij.refactoring.rename.inplace.inplaceRename
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget

/** The linked editing step of the rename: renames the target's linked ranges in place. Runs on the EDT. */
internal object LinkedEditingRenameAction {
    fun run(editor: Editor, target: LinkedEditingRangeTarget) {
        // The editor must belong to a project, or the `!!` throws.
        inplaceRename(editor.project!!, editor, target)
    }
}
