/*
 * Captures a document and a position at construction, then takes the server only when invoked,
 * which lets callers such as PositionSelectionRangeRequest pass it to sendRequestAsync.
 */
package dev.app.ide.lsp.features.selectionRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends a textDocument/selectionRange request for a single position.
internal class SelectionRangeRequest(
    private val uri: DocumentUri,
    private val position: Position,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<SelectionRange> {

    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<SelectionRange> {
        // Selection range params take a list of positions and the reply holds one entry per
        // position, so the returned list answers this one position.
        val params = SelectionRangeParams(DocumentUris.asIdentifier(uri), listOf(position))
        return server.textDocumentService.selectionRange(params)
    }
}
