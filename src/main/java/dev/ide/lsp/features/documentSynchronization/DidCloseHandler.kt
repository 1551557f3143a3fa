/*
 * Holds one document URI and, when invoked with a language server, sends that server a
 * `textDocument/didClose` notification for that document.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `textDocument/didClose`.
 */
internal class DidCloseHandler(private val uri: DocumentUri) {

    /** Sends `didClose`. */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // The URI is turned into a text document identifier, which is the only content of the
        // close parameters.
        server.textDocumentService.didClose(
            DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri))
        )
    }
}
