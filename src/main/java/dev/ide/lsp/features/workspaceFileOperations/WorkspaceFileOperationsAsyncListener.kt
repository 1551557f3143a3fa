/*
 * Splits a batch of virtual file system events into creates, deletes and renames, and returns a
 * WorkspaceFileOperationsApplier only when some project language server declared file-operation
 * options for a kind of event in the batch. Moves count as renames. For each of the six will/did
 * create/delete/rename requests, it builds a map from server configuration id to that server's
 * FileOperationOptions. Returning null leaves the batch without an applier from this listener.
 * Cancellation is checked between phases so a large batch can be abandoned early.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequestWithResponse
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests

import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.WorkspaceEdit

class WorkspaceFileOperationsAsyncListener: AsyncFileListener {

    override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
        // Checked first, so event scanning is skipped entirely when no server configurations
        // exist.
        val allConfigurations = LanguageServerManager.allProjectServerConfigurations()
        if (allConfigurations.isEmpty()) {
            return null
        }
        ProgressManager.checkCanceled()

        val creates = events.filterIsInstance<VFileCreateEvent>()
        val deletes = events.filterIsInstance<VFileDeleteEvent>()
        val renames = events.filter {
            // Since && binds tighter than ||, this reads as (property change that is a rename) or
            // (any move).
            it is VFilePropertyChangeEvent && it.isRename || it is VFileMoveEvent
        }
        if (creates.isEmpty() && deletes.isEmpty() && renames.isEmpty()) {
            return null
        }

        ProgressManager.checkCanceled()

        // The will* maps travel to the applier alongside the did* maps; only their emptiness is
        // used here.
        val willCreate = allConfigurations.collectFileOperationOptions(
            ServerRequests.Workspace.willCreateFiles
        )
        val willDelete = allConfigurations.collectFileOperationOptions(
            ServerRequests.Workspace.willDeleteFiles
        )
        val willRename = allConfigurations.collectFileOperationOptions(
            ServerRequests.Workspace.willRenameFiles
        )
        ProgressManager.checkCanceled()
        val didCreate = allConfigurations.collectFileOperationOptions(
            ServerRequests.Workspace.didCreateFiles
        )
        val didDelete = allConfigurations.collectFileOperationOptions(
            ServerRequests.Workspace.didDeleteFiles
        )
        val didRename = allConfigurations.collectFileOperationOptions(
            ServerRequests.Workspace.didRenameFiles
        )

        // Only apply when at least one server registered interest in a kind of event that occurred
        val shouldApply = (creates.isNotEmpty() && (willCreate.isNotEmpty() || didCreate.isNotEmpty())) ||
                (deletes.isNotEmpty() && (willDelete.isNotEmpty() || didDelete.isNotEmpty())) ||
                (renames.isNotEmpty() && (willRename.isNotEmpty() || didRename.isNotEmpty()))

        ProgressManager.checkCanceled()

        if (!shouldApply) {
            return null
        }

        // All three event lists are passed even when only one kind has interested servers, e.g.
        // creates and deletes with only willCreate options set.
        return WorkspaceFileOperationsApplier(
            creates,
            deletes,
            renames,
            willCreate,
            willDelete,
            willRename,
            didCreate,
            didDelete,
            didRename,
        )
    }

    /**
     * A server whose capability yields null options is left out, so an empty map means no server
     * registered for that request; a repeated configuration id keeps the last options put.
     */
    private fun Collection<LanguageServerConfiguration<*>>.collectFileOperationOptions(
        request: ServerRequestWithResponse<*, WorkspaceEdit?, FileOperationOptions>
    ): Map<LanguageServerConfigurationId, FileOperationOptions> =
        buildMap {
            this@collectFileOperationOptions.forEach {
                it.serverCapabilities.get(request)
                    .findOptions(null, null)
                    ?.also { options ->
                        put(it.id, options)
                    }
            }
        }
}
