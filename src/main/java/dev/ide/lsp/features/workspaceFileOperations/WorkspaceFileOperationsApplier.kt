/*
 * Forwards the file creations, deletions, renames and moves of one VFS batch to language servers
 * as LSP workspace file-operation notifications and requests. The VFS calls beforeVfsChange first
 * and then afterVfsChange, and each makes three passes through applyToServers, one per kind of
 * operation. Each pass filters the events per server with that server's FileOperationOptions and
 * turns the matches into lsp4j params. It then launches one coroutine per server on that server's
 * scope. The event lists and option maps are fixed at construction and shared by both phases.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.api.uri.UriParsing
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.lsp4j.FileFilterMatcher
import dev.j_a.ide.lsp.lsp4j.FileFilterResult
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.FileDelete
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

/**
 * Applies a batch of VFS changes to all language servers that have subscribed to the corresponding workspace file events.
 *
 * There is a common pattern: [applyToServers] groups events which should be sent together,
 * and a supplied function maps specific VFileEvents into LSP workspace events (differs, but the underlying types are
 * always either [FileCreate], [FileDelete], or [FileRename]).
 * [applyToServers] then sends the message to the correct server, using the supplied handler.
 */
internal class WorkspaceFileOperationsApplier(
    val createEvents: List<VFileCreateEvent>,
    val deleteEvents: List<VFileDeleteEvent>,
    val renameEvents: List<VFileEvent>,
    val willCreateOptions: Map<LanguageServerConfigurationId, FileOperationOptions>,
    val willDeleteOptions: Map<LanguageServerConfigurationId, FileOperationOptions>,
    val willRenameOptions: Map<LanguageServerConfigurationId, FileOperationOptions>,
    val didCreateOptions: Map<LanguageServerConfigurationId, FileOperationOptions>,
    val didDeleteOptions: Map<LanguageServerConfigurationId, FileOperationOptions>,
    val didRenameOptions: Map<LanguageServerConfigurationId, FileOperationOptions>,
) : AsyncFileListener.ChangeApplier {
    /**
     * The will* handlers run in coroutines launched on each server's scope, so this method returns
     * without waiting for any server to answer before the VFS applies the change.
     */
    override fun beforeVfsChange() {
        applyToServers(
            createEvents,
            willCreateOptions,
            ::toWillCreate,
            { server, configuration, events -> WillCreateFilesHandler(server, configuration, events)() },
        )

        applyToServers(
            deleteEvents,
            willDeleteOptions,
            ::toWillDelete,
            { server, configuration, events -> WillDeleteFilesHandler(server, configuration, events)() },
        )

        // This is passed as a function reference, so its parameters must line up with the handler
        // type of applyToServers: server, configuration and the list of FileRename.
        applyToServers(
            renameEvents,
            willRenameOptions,
            ::toWillRename,
            WillRenameFilesHandler::invoke,
        )
    }

    /**
     * Runs once the VFS has applied the batch. File creations go straight to the workspace
     * service, while deletions and renames go through their handler classes.
     */
    override fun afterVfsChange() {
        applyToServers(
            createEvents,
            didCreateOptions,
            ::toDidCreate,
            { server, _, events ->
                server.workspaceService.didCreateFiles(CreateFilesParams(events))
            },
        )

        applyToServers(
            deleteEvents,
            didDeleteOptions,
            ::toDidDelete,
            { server, _, events -> DidDeleteFilesHandler(server, events)() },
        )

        applyToServers(
            renameEvents,
            didRenameOptions,
            ::toDidRename,
            { server, _, events -> DidRenameFilesHandler(server, events)() },
        )
    }

    private fun <F : VFileEvent, O> applyToServers(
        events: List<F>,
        options: Map<LanguageServerConfigurationId, FileOperationOptions>,
        toEdit: (F, LanguageServerConfiguration<*>, DocumentUri) -> O,
        handler: suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<O>) -> Unit,
    ) {
        // Nothing is sent when the batch has no events of this kind or when no server registered
        // for this operation.
        if (events.isEmpty() || options.isEmpty()) return

        // The loop variable options shadows the map parameter and holds the single server's
        // FileOperationOptions.
        for ((configurationId, options) in options.entries) {
            // A configuration id that no project can resolve is skipped, and the other servers are
            // still served.
            val configuration = LanguageServerManager.findServerConfigurationAnyProject(configurationId) ?: continue
            val edits = events.mapNotNull { event ->
                val clientFileUri = DocumentUris.clientFileUriOf(event.path)

                // The filters are checked against the server-side form of the path, after mapping
                // through the descriptor's URI mapping and workspace folders.
                val serverUri = configuration.descriptor.uriMappingSupport.toServerUri(
                    clientFileUri,
                    configuration.descriptor.workspaceFolders,
                )

                // If the mapped URI cannot be parsed, an empty path is passed to the matcher.
                val path = UriParsing.parse(serverUri)?.filePath().orEmpty()
                when (FileFilterMatcher.match(options, fileFilterKey, path)) {
                    // The edit's URI comes from uriFromClientPath, which is a separate call from
                    // the serverUri built above for filtering.
                    FileFilterResult.MATCH -> toEdit(event, configuration, configuration.uriFromClientPath(event.path))
                    // This branch needs the VirtualFile itself. An event without one is dropped
                    // here instead of being matched.
                    FileFilterResult.EXPENSIVE_MATCH_NEEDED -> {
                        if (FileFilterMatcher.matchFile(options, event.file ?: return@mapNotNull null)) {
                            toEdit(event, configuration, configuration.uriFromClientPath(event.path))
                        } else {
                            null
                        }
                    }
                    else -> null
                }
            }

            // Matched edits are batched per server. For example, with three create events where
            // server A's filters match two and server B's match none, A gets one call with two
            // FileCreate entries and B gets no call.
            if (edits.isNotEmpty()) {
                configuration.server.serverScope.launch {
                    handler(configuration.server.languageServer, configuration, edits)
                }
            }
        }
    }

    companion object {
        /**
         * This key is passed to FileFilterMatcher.match in every pass.
         */
        private val fileFilterKey = "file"

        private fun toWillCreate(
            event: VFileCreateEvent,
            configuration: LanguageServerConfiguration<*>,
            uri: DocumentUri,
        ) = FileCreate(uri.serverUri)

        private fun toWillDelete(
            event: VFileDeleteEvent,
            configuration: LanguageServerConfiguration<*>,
            uri: DocumentUri,
        ) = FileDelete(uri.serverUri)

        /**
         * The old and new URIs are rebuilt from the event's own old and new paths through
         * uriFromClientPath, so a single rename yields both sides.
         */
        private fun toWillRename(
            event: VFileEvent,
            configuration: LanguageServerConfiguration<*>,
            uri: DocumentUri,
        ): FileRename {
            // Every rename event must be either a VFilePropertyChangeEvent or a VFileMoveEvent.
            // Any other type fails the cast and throws ClassCastException.
            val oldPath = if (event is VFilePropertyChangeEvent) event.oldPath else (event as VFileMoveEvent).oldPath
            val newPath = if (event is VFilePropertyChangeEvent) event.newPath else (event as VFileMoveEvent).newPath
            return FileRename(configuration.uriFromClientPath(oldPath).serverUri, configuration.uriFromClientPath(newPath).serverUri)
        }

        private fun toDidCreate(
            event: VFileCreateEvent,
            configuration: LanguageServerConfiguration<*>,
            uri: DocumentUri,
        ) = FileCreate(uri.serverUri)

        private fun toDidDelete(
            event: VFileDeleteEvent,
            configuration: LanguageServerConfiguration<*>,
            uri: DocumentUri,
        ) = FileDelete(uri.serverUri)

        /**
         * This builds the FileRename the same way as toWillRename and is used for the notification
         * sent after the change.
         */
        private fun toDidRename(
            event: VFileEvent,
            configuration: LanguageServerConfiguration<*>,
            uri: DocumentUri,
        ): FileRename {
            val oldPath = if (event is VFilePropertyChangeEvent) event.oldPath else (event as VFileMoveEvent).oldPath
            val newPath = if (event is VFilePropertyChangeEvent) event.newPath else (event as VFileMoveEvent).newPath
            return FileRename(configuration.uriFromClientPath(oldPath).serverUri, configuration.uriFromClientPath(newPath).serverUri)
        }
    }
}
