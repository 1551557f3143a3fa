/*
 * Sends a full semantic tokens request for one document, with no earlier result to diff against.
 */
package dev.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Отправляет `textDocument/semanticTokens/full`.
 */
internal class SemanticTokensRequest(
    private val identifier: TextDocumentIdentifier
) {

    /**
     * Per LSP, the reply may carry a `resultId` that a later delta request can reference.
     */
    suspend fun request(server: SuspendingLanguageServer<out LanguageServer>): SemanticTokens =
        server
            .textDocumentService
            .semanticTokensFull(SemanticTokensParams(identifier))
}
