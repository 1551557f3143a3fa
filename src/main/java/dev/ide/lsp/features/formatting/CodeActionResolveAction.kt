package dev.ide.lsp.features.formatting

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `codeAction/resolve` — minimal feature action.
 *
 * Constructed with the [Either] of [Command] and [CodeAction]; the
 * [CodeAction] on its right side is the one that gets resolved.
 */
internal class CodeActionResolveAction internal constructor(
    private val codeAction: Either<Command, CodeAction>,
) {

    /**
     * Resolve the given code action via the language server.
     *
     * @param server the resolved language server.
     * @return the resolved code action.
     */
    public suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): CodeAction {
        return server.textDocumentService.resolveCodeAction(codeAction.right)
    }
}
