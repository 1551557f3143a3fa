package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

/**
 * Notifies the server that files have been renamed in the workspace
 * via the LSP `workspace/didRenameFiles` notification.
 */
internal class DidRenameFilesHandler(
    private val server: SuspendingLanguageServer<*>,
    private val files: List<FileRename>,
) {
    @Suppress("SuspendCoroutineInDispatcher")
    suspend operator fun invoke() {
        server.workspaceService.didRenameFiles(RenameFilesParams(files))
    }
}
