/*
 * Captures a document and position once, so the same prepareRename request can be sent to
 * whichever server is passed to invoke.
 */
package dev.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a `textDocument/prepareRename` request to the given
 * [SuspendingLanguageServer].
 */
internal class PrepareRenameLambda(
    private val textDocument: TextDocumentIdentifier,
    private val position: Position,
) {
    /**
     * Each call builds fresh PrepareRenameParams and passes the nullable Either3 through
     * unchanged, so callers must tell a bare range, a PrepareRenameResult and default behavior
     * apart.
     */
    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): Either3<Range, PrepareRenameResult?, PrepareRenameDefaultBehavior?>? =
        server.textDocumentService.prepareRename(PrepareRenameParams(textDocument, position))
}
