package dev.j_a.ide.lsp.features.inlayHints

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Resolves an [InlayHint] to load additional information it has been received from the language server.
 */
internal class ResolveInlayHintCall(private val hint: InlayHint) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>) = server.textDocumentService.resolveInlayHint(hint)
}
