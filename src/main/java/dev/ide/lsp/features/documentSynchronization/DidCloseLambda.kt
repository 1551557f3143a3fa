/*
 * Defers a didClose notification for one document until the returned suspending lambda runs
 * against a language server.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Only the URI is captured, and DocumentUris.asIdentifier converts it on each run.
 */
internal fun sendDidClose(
    uri: DocumentUri,
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = {
    it.textDocumentService.didClose(DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri)))
}
