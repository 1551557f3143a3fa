package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete

/**
 * Notifies the server that files have been deleted in the workspace.
 */
internal class DidDeleteFilesHandler(
    private val server: SuspendingLanguageServer<*>,
    private val files: List<FileDelete>,
) {
    @Suppress("SuspendCoroutineInDispatcher")
    suspend operator fun invoke() {
        server.workspaceService.didDeleteFiles(DeleteFilesParams(files))
    }
}
