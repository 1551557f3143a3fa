/*
 * Holds the document, position and new name so the rename request can be issued against whichever
 * server invoke receives.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a `textDocument/rename` request to the given
 * [SuspendingLanguageServer].
 */
internal class RenameRequestLambda(
    private val textDocument: TextDocumentIdentifier,
    private val position: Position,
    private val newName: String,
) {
    /**
     * The server's WorkspaceEdit is returned as is, null included; nothing here applies the edit
     * to any document.
     */
    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): WorkspaceEdit? =
        server.textDocumentService.rename(RenameParams(textDocument, position, newName))
}
