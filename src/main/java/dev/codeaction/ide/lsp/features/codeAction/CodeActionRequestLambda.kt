/*
 * Wraps the code-action request so that any exception from sending it to the configured language
 * server stays inside this function and does not reach the caller.
 */
package dev.codeaction.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests code actions from the language server; failures are logged at debug level and yield `null`.
 */
internal suspend fun requestCodeActions(
    configuration: LanguageServerConfiguration<*>,
    params: CodeActionParams,
): List<Either<Command, CodeAction>>? {
    // Silences the static-analysis warning that the broad Exception catch below would otherwise
    // raise.
    @Suppress("TooGenericExceptionCaught")
    return try {
        // The lambda gets the suspending server and calls the codeAction extension; the list it
        // returns becomes this function's result.
        configuration.sendRequestAsync { server: SuspendingLanguageServer<out LanguageServer> -> server.codeAction(params) }
    } catch (e: Exception) {
        configuration.logger.debug(e)
        null
    }
}
