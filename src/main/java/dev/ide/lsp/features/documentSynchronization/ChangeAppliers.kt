/*
 * Keeps language servers informed of file system changes through three appliers that the platform
 * calls around a change: one closes and reopens renamed or moved documents, one reports saves, and
 * one reports changes that match a server's file watchers. Each applier is built with its events
 * and server ids already collected, and finds each server again by id when it runs, skipping ids
 * whose server is gone. Closing happens in beforeVfsChange, while the old URI still names the
 * file; opening, save and watcher notifications happen in afterVfsChange. All of them send through
 * the configuration rather than holding a server reference.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.AsyncFileListener.ChangeApplier
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.files.LanguageServerFilesService
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.lsp4j.FileFilterMatcher
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.WatchKind
import org.eclipse.lsp4j.services.LanguageServer

/** Closes renamed or moved documents under their old URI before the change and opens them under the new one after it. */
internal class OpenCloseChangeApplier(
    private val closeEvents: Set<Pair<LanguageServerConfigurationId, DocumentUri>>,
    private val openEvents: Set<Pair<LanguageServerConfigurationId, VFileEvent>>,
) : ChangeApplier {
    /**
     * Runs before the change, so each document is closed under the URI it was opened with.
     */
    override fun beforeVfsChange() {
        for ((id, uri) in closeEvents) {
            val configuration = LanguageServerManager.findServerConfigurationAnyProject(id) ?: continue
            // didClose is sent only when unmanage returns true, so a document the client no longer
            // tracks is not closed a second time.
            if (configuration.client.unmanage(uri)) configuration.sendRequest { sendDidClose(uri)(it) }
        }
    }

    /**
     * Runs after the change, when each event's file is at its new place and can be opened under
     * its new URI.
     */
    override fun afterVfsChange() {
        for ((id, event) in openEvents) {
            val configuration = LanguageServerManager.findServerConfigurationAnyProject(id) ?: continue
            // Events without a file are skipped; opening goes through the project's files service
            // of the server's own project.
            LanguageServerFilesService.getInstance(configuration.project).sendDidOpen(event.file ?: continue, configuration)
        }
    }
}

/** Tells the servers that have a saved document open of its saving, with its text where they ask for it. */
internal class DidSaveChangeApplier(private val events: List<VFileContentChangeEvent>) : ChangeApplier {
    /**
     * Every saved file is checked against every server of every project, so one save can notify
     * several servers.
     */
    override fun afterVfsChange() {
        for (event in events) {
            for (configuration in LanguageServerManager.allProjectServerConfigurations()) {
                val uri = configuration.uriFromClient(event.file)
                // Servers that do not have the document open get no didSave.
                if (!TextSync.isManaged(configuration, uri)) continue
                // A null value means the server does not support didSave for this file, so it is
                // skipped.
                val options = configuration.getValueIfSupported(event.file, ServerFeatures.TextSync.didSave, null) ?: continue
                // Text is read only when the server's options set includeText to true; it stays
                // null when the file has no loaded document.
                val text = if (options.includeText == true) FileDocumentManager.getInstance().getDocument(event.file)?.text else null
                configuration.sendRequest { sendDidSave(DidSaveTextDocumentParams(DocumentUris.asIdentifier(uri), text))(it) }
            }
        }
    }
}

/** Tells each server of the file changes its watchers ask for. */
internal class DidChangeWatchedFilesApplier(
    private val events: List<VFileEvent>,
    private val serverWatcherOptions: Map<LanguageServerConfigurationId, DidChangeWatchedFilesRegistrationOptions>,
) : ChangeApplier {
    /**
     * Each server with watcher options gets its own coroutine in its server scope, so a slow
     * server does not hold up the others.
     */
    override fun afterVfsChange() {
        for ((id, options) in serverWatcherOptions) {
            val configuration = LanguageServerManager.findServerConfigurationAnyProject(id) ?: continue
            // The launched block comes from registerWatchedFiles, which is given this applier, the
            // configuration and the options.
            configuration.server.serverScope.launch(block = registerWatchedFiles(this, configuration, options))
        }
    }

    /**
     * Sends one didChangeWatchedFiles with every matching change, using the given watchers.
     */
    suspend fun apply(configuration: LanguageServerConfiguration<*>, server: SuspendingLanguageServer<out LanguageServer>, watchers: List<FileSystemWatcher>) {
        // A move or rename becomes two changes, a delete of the old path and a create of the new
        // one; each is kept when at least one watcher accepts it.
        val changes = events.flatMap(::changesOf).filter { (path, type) -> watchers.any { watches(it, path, type) } }
            .map { (path, type) -> FileEvent(configuration.uriFromClientPath(path).serverUri, type) }
        // Nothing is sent when no change matches.
        if (changes.isNotEmpty()) sendDidChangeWatchedFiles(changes)(server)
    }

    /**
     * Property changes count only when they rename the file; other event kinds give no change.
     */
    private fun changesOf(event: VFileEvent): List<Pair<String, FileChangeType>> = when (event) {
        is VFileCreateEvent -> listOf(event.path to FileChangeType.Created)
        is VFileContentChangeEvent -> listOf(event.path to FileChangeType.Changed)
        is VFileDeleteEvent -> listOf(event.path to FileChangeType.Deleted)
        is VFileMoveEvent -> listOf(event.oldPath to FileChangeType.Deleted, event.newPath to FileChangeType.Created)
        is VFilePropertyChangeEvent -> if (event.isRename) listOf(event.oldPath to FileChangeType.Deleted, event.newPath to FileChangeType.Created) else emptyList()
        else -> emptyList()
    }

    /**
     * A change passes when the watcher's kind includes the change type and its glob matches the
     * path.
     */
    private fun watches(watcher: FileSystemWatcher, path: String, type: FileChangeType): Boolean {
        // A missing kind means create, change and delete together (1 + 2 + 4 = 7).
        val kind = watcher.kind ?: (WatchKind.Create + WatchKind.Change + WatchKind.Delete)
        val bit = when (type) {
            FileChangeType.Created -> WatchKind.Create
            FileChangeType.Changed -> WatchKind.Change
            FileChangeType.Deleted -> WatchKind.Delete
        }
        // For example, a kind of Create + Delete (5) with a Changed event (bit 2) gives 5 and 2 =
        // 0, so the watcher ignores it.
        if (kind and bit == 0) return false
        val pattern = watcher.globPattern
        // A plain glob string is matched against the whole path.
        if (pattern.isLeft) return FileFilterMatcher.matches(pattern.left, path)
        // A relative pattern's base is either a workspace folder, whose URI is used, or a URI
        // string.
        val base = pattern.right.baseUri.let { if (it.isLeft) it.left.uri else it.right }
        val basePath = java.net.URI(base).path.trimEnd('/')
        // The path must lie below the base, and the pattern is matched against the rest:
        // "/w/proj/src/a.ts" tests "src/a.ts". The trailing slash keeps "/w/project2/a.ts" out.
        return path.startsWith("$basePath/") && FileFilterMatcher.matches(pattern.right.pattern, path.removePrefix("$basePath/"))
    }
}
