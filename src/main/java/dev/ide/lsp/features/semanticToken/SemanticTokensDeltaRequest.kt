/*
 * Sends a `textDocument/semanticTokens/full/delta` request built from the stored document
 * identifier and the `resultId` of an earlier semantic tokens reply for that document.
 */
package dev.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Отправляет delta-запрос от уже выданного `resultId`.
 */
internal class SemanticTokensDeltaRequest(
    private val identifier: TextDocumentIdentifier,
    private val previousResultId: String
) {

    /**
     * Per LSP, the server may answer with full tokens (left) instead of a delta (right), so
     * callers must handle both sides of the Either.
     */
    suspend fun request(
        server: SuspendingLanguageServer<out LanguageServer>
    ): Either<SemanticTokens, SemanticTokensDelta> =
        server
            .textDocumentService
            .semanticTokensFullDelta(
                SemanticTokensDeltaParams(
                    identifier,
                    previousResultId
                )
            )
}
