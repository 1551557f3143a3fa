/*
 * Wraps a document-change notification in a suspending lambda that the caller later runs against a
 * chosen language server.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The identifier and changes are captured here and packed into new params on each run.
 */
internal fun sendDidChange(
    identifier: VersionedTextDocumentIdentifier,
    changes: List<TextDocumentContentChangeEvent>,
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = {
    it.textDocumentService.didChange(DidChangeTextDocumentParams(identifier, changes))
}
