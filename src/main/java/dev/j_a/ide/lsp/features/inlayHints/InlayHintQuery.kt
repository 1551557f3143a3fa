package dev.j_a.ide.lsp.features.inlayHints

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests the list of inlay hints for a given range of text.
 */
internal class InlayHintQuery(private val params: InlayHintParams) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>) = server.textDocumentService.inlayHint(params)
}
