/*
 * Holds prebuilt `willSave` parameters and passes them unchanged to each language server it is
 * invoked with.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `textDocument/willSave`.
 */
internal class WillSaveHandler(private val params: WillSaveTextDocumentParams) {

    /** Sends `willSave`. */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // The same stored params object is sent on every invocation, not rebuilt per server.
        server.textDocumentService.willSave(params)
    }
}
