/*
 * Defers a didSave notification, handing the caller's params as given to the server's text
 * document service when the lambda runs.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal fun sendDidSave(
    params: DidSaveTextDocumentParams,
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = {
    it.textDocumentService.didSave(params)
}
