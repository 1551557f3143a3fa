package dev.ide.lsp.features.rename

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * The dialog step of the rename: asks for the new name of [identifierText] and, when the user
 * confirms it, renames through [configuration]. Runs on the EDT.
 */
internal object ShowRenameDialogAction {
    suspend fun run(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        identifierText: String,
        textDocument: TextDocumentIdentifier,
        position: Position,
        renamer: LanguageServerChoosingRenamer,
    ): Boolean {
        // The dialog opens with [identifierText] as the proposed name.
        val dialog = LanguageServerRenameDialog(project, identifierText)
        // `&&` short-circuits, so nothing is renamed when the dialog is cancelled; the result is
        // then false.
        return dialog.showAndGet() && DialogRenameLambda(renamer, configuration, textDocument, position, dialog)()
    }
}
