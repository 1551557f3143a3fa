/*
 * Asks a language server which edit a batch of file renames requires, then applies it; the request
 * suspends in the caller's coroutine, and only the application moves into an EDT write action.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.edtWriteAction
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * Sends workspace/willRenameFiles and applies the returned edit in a write action on the EDT.
 */
internal object WillRenameFilesHandler {
    suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        fileRenames: List<FileRename>,
    ) {
        // A null result means the server proposes no edit, so nothing is applied.
        val edit = server.workspaceService.willRenameFiles(RenameFilesParams(fileRenames)) ?: return
        // Applying the edit changes documents, so it runs under IntelliJ's write lock on the event
        // dispatch thread.
        edtWriteAction {
            applyEdit(configuration, edit)
        }
    }

    private fun applyEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        WorkspaceEditApplier.apply(configuration, edit)
    }
}
