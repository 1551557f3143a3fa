/*
 * Holds one document position and a dialog so that, when invoked, it asks the renamer to perform a
 * language server rename with that dialog's name.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

internal class DialogRenameLambda(
    private val renamer: LanguageServerChoosingRenamer,
    private val configuration: LanguageServerConfiguration<*>,
    private val textDocument: TextDocumentIdentifier,
    private val position: Position,
    private val dialog: LanguageServerRenameDialog,
) {
    suspend operator fun invoke(): Boolean {
        // The dialog's newName is read at call time, not at construction; the Boolean comes
        // straight from the renamer.
        return renamer.performLanguageServerRename(configuration, textDocument, position, dialog.newName)
    }
}
