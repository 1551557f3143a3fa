/*
 * Organizes imports through language servers in two phases. First, the suspending run asks every
 * server for its organize-imports code action. Then it returns a runnable for the caller to run
 * later, which applies the collected edits and commands. Servers that offer no such action drop
 * out in the first phase, so the runnable touches only servers that answered.
 */
package dev.ide.lsp.features.formatting

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.ExecuteCommandParams

/**
 * Asks each server for its `source.organizeImports` code action on [textRange] of [file], resolved when it comes
 * without an edit, and gives the runnable that applies the actions' edits and runs their commands.
 */
internal class ImportOptimizeCoroutine(
    private val servers: Collection<LanguageServerConfiguration<*>>,
    private val file: VirtualFile,
    private val document: Document,
    private val textRange: TextRange,
    private val psiFile: PsiFile,
) {
    /**
     * The requests are sent one server after another, in the order of servers.
     */
    suspend fun run(): Runnable {
        val actions = servers.mapNotNull { configuration ->
            val params = CodeActionParams(
                DocumentUris.asIdentifier(configuration.uriFromClient(file)),
                readAction { configuration.positionEncoding.textRangeToRange(document, textRange) },
                CodeActionContext(emptyList(), listOf(CodeActionKind.SourceOrganizeImports)),
            )
            // The first action whose kind starts with the organize-imports kind is taken, so a
            // kind such as "source.organizeImports.ts" also counts; bare commands (the left side)
            // are skipped.
            val action = configuration.sendRequestAsync { it.textDocumentService.codeAction(params) }
                ?.firstOrNull { it.isRight && it.right.kind?.startsWith(CodeActionKind.SourceOrganizeImports) == true }
                ?: return@mapNotNull null
            // The action is resolved only when it has no edit and both server and client support
            // codeActionResolve; otherwise it is used as it came.
            val resolve = action.right.edit == null &&
                configuration.isSupported(file, ServerFeatures.TextDocument.codeActionResolve, ClientFeatures.TextDocument.codeActionResolve)
            configuration to if (resolve) configuration.sendRequestAsync(CodeActionResolveAction(action)::invoke) else action.right
        }
        // Nothing is applied until the runnable runs.
        return Runnable {
            for ((configuration, action) in actions) {
                // For each server, its edit is applied first and its command is sent afterwards.
                action.edit?.let { WorkspaceEditApplier.apply(configuration, it) }
                action.command?.let { command ->
                    configuration.sendRequest { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
                }
            }
        }
    }
}
