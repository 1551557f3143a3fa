package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.edtWriteAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * Handles workspace file operations for file deletion.
 * Sends a `willDeleteFiles` request to the server and applies
 * the returned workspace edit, if any, in a write action on the EDT.
 */
internal class WillDeleteFilesHandler(
    private val server: SuspendingLanguageServer<*>,
    private val configuration: LanguageServerConfiguration<*>,
    private val files: List<FileDelete>,
) {
    suspend operator fun invoke() {
        @Suppress("SuspendCoroutineInDispatcher")
        val edit = server.workspaceService.willDeleteFiles(DeleteFilesParams(files)) ?: return
        applyEdit(edit)
    }

    private suspend fun applyEdit(edit: WorkspaceEdit) = edtWriteAction {
        WorkspaceEditApplier.apply(configuration, edit)
    }
}
