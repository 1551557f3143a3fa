/*
 * Adds a suspending codeAction extension on the server wrapper that sends the request through its
 * text document service.
 */
package dev.codeaction.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Returns the service's list of commands or code actions unchanged, so a null reply stays null.
 */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.codeAction(
    params: CodeActionParams,
): List<Either<Command, CodeAction>>? = textDocumentService.codeAction(params)
