/*
 * Carries out one language server code action. When both server and client support code action
 * resolve, it first asks the server to complete the action; otherwise it uses the action as given.
 * It then applies any workspace edit as one write command on the EDT, sends any attached command,
 * and publishes an editor refresh if the action lists diagnostics. These steps run in that order,
 * because the EDT block has finished before the command is sent.
 */
package dev.codeaction.ide.lsp.features.codeAction

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.ide.lsp.impl.WorkspaceEditApplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.ExecuteCommandParams

/**
 * Executes a code action against a language server.
 */
@Suppress("UnstableApiUsage")
internal class ExecuteCodeAction(
    private val configuration: LanguageServerConfiguration<*>,
    private val file: PsiFile?,
    private val adapter: LanguageServerCodeActionAdapter,
    private val project: Project
) {
    /**
     * Executes the code action against the server.
     */
    suspend fun execute() {
        // The file may be null, so a null virtual file can reach the capability check.
        val supportsCodeActionResolve = configuration.isSupported(
            file?.virtualFile,
            ServerFeatures.TextDocument.codeActionResolve,
            ClientFeatures.TextDocument.codeActionResolve
        )

        // Resolve the action first when both sides support it, otherwise use it as is
        val codeAction: CodeAction =
            if (supportsCodeActionResolve) {
                // If resolving yields null, the elvis return below ends execute with no edit,
                // command or refresh.
                configuration.sendRequestAsync {
                    configuration.server.textDocumentService.resolveCodeAction(adapter.codeAction)
                }
            } else {
                adapter.codeAction
            } ?: return

        if (codeAction.edit != null) {
            // The write command is wrapped in an EDT switch, and the action title names the undo
            // entry.
            withContext(Dispatchers.EDT) {
                WriteCommandAction.runWriteCommandAction(
                    project,
                    codeAction.title,
                    null,
                    {
                        WorkspaceEditApplier.apply(configuration, codeAction.edit)
                    }
                )
            }
        }

        if (codeAction.command != null) {
            LanguageServerCommand.executeCommand(
                configuration, ExecuteCommandParams(
                    codeAction.command.command,
                    codeAction.command.arguments
                )
            )
        }

        // A refresh is published only when the action lists at least one diagnostic; a null or
        // empty list skips it.
        if (!codeAction.diagnostics.isNullOrEmpty()) {
            val uri = if (file?.virtualFile != null) {
                // The URI is computed inside a read action; a file without a virtual file gets a
                // null URI.
                readAction { uriFor(configuration, file) }
            } else {
                null
            }
            LanguageServerRefreshListener.publishRefresh(
                project,
                configuration,
                LanguageServerRefreshListener.EditorRefreshReason.CodeActionExecuted,
                uri
            )
        }
    }

    private fun uriFor(
        configuration: LanguageServerConfiguration<*>,
        file: PsiFile
    ): DocumentUri {
        return configuration.uriFromClient(file.virtualFile)
    }
}
