/*
 * Filters a batch of virtual file system events down to events on the local file system and pairs
 * them with the watcher options of every project language server that has registered file watchers
 * for watched-file change notifications. If either the local events or the servers with watchers
 * come up empty, null is returned and nothing is applied for the batch; otherwise a
 * DidChangeWatchedFilesApplier receives both.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.AsyncFileListener.ChangeApplier
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests

internal class AsyncDidChangeWatchedFilesListener : AsyncFileListener {
  override fun prepareChange(events: List<VFileEvent>): ChangeApplier? {
    val relevantEvents = events.filter { it.fileSystem is LocalFileSystem }
    if (relevantEvents.isEmpty()) return null

    val serverWatcherOptions = LanguageServerManager.allProjectServerConfigurations()
      .mapNotNull { configuration ->
        val options = configuration.serverCapabilities
          .get(ServerRequests.Workspace.didChangeWatchedFiles)
          .findOptions(registrationId = null, disabledReason = null)
          ?: return@mapNotNull null

        // A registration without watchers matches no file, so that server is left out of the map.
        if (options.watchers.isEmpty()) {
          return@mapNotNull null
        }

        return@mapNotNull configuration.id to options
      }
      .toMap()
    if (serverWatcherOptions.isEmpty()) return null

    return DidChangeWatchedFilesApplier(
      events = relevantEvents,
      serverWatcherOptions = serverWatcherOptions,
    )
  }
}
