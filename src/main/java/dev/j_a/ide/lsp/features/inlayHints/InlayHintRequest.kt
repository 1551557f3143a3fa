package dev.j_a.ide.lsp.features.inlayHints

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

import org.eclipse.lsp4j.InlayHintParams

/**
 * Requests the list of inlay hints for a given range of text.
 */
internal class InlayHintRequest(
    private val configuration: LanguageServerConfiguration<*>,
    private val params: InlayHintParams
) {
    suspend fun invoke() = configuration.sendRequestAsync { server ->
        InlayHintQuery(params).invoke(server)
    }
}
