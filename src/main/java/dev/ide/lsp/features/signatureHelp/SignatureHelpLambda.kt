/*
 * Wraps one signature-help request as a suspending function value that takes the target language
 * server as its argument.
 */
package dev.ide.lsp.features.signatureHelp

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests signature help for the given parameters from a language server.
 */
internal class SignatureHelpLambda(
    private val params: SignatureHelpParams,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> SignatureHelp? {
    /**
     * The same stored params go to each server this is invoked with, and a null result is returned
     * unchanged.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): SignatureHelp? =
        server.textDocumentService.signatureHelp(params)
}
