/*
 * Turns file renames and moves into close and reopen work for every project language server. For
 * each server and affected file whose URI the server manages, a close of that URI is queued, and
 * when TextSync still supports the file, the event is also queued so the file can be opened again.
 * Both sets go to an OpenCloseChangeApplier, or null is returned when nothing qualifies.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.AsyncFileListener.ChangeApplier
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri

class LanguageServerAsyncOpenCloseListener : AsyncFileListener {
  override fun prepareChange(events: MutableList<out VFileEvent>): ChangeApplier? {
    val relevantEvents = events.filter {
      (it is VFilePropertyChangeEvent && it.isRename) || it is VFileMoveEvent
    }
    if (relevantEvents.isEmpty()) return null

    val serverConfigurations = LanguageServerManager.allProjectServerConfigurations()
    if (serverConfigurations.isEmpty()) return null

    // Sets drop duplicates when the same server and URI or event occur more than once in a batch.
    val closeEvents = mutableSetOf<Pair<LanguageServerConfigurationId, DocumentUri>>()
    val openEvents = mutableSetOf<Pair<LanguageServerConfigurationId, VFileEvent>>()
    for (server in serverConfigurations) {
      for (event in relevantEvents) {
        val file = event.file ?: continue

        // prepareChange runs before the events are applied, so this URI names the file's location
        // before the rename or move.
        val normalizedUri = server.uriFromClient(file)
        if (TextSync.isManaged(server, normalizedUri)) {
          closeEvents += server.id to normalizedUri
          if (TextSync.isSupported(file, server)) {
            openEvents += server.id to event
          }
        }
      }
    }
    if (closeEvents.isEmpty() && openEvents.isEmpty()) return null

    return OpenCloseChangeApplier(closeEvents, openEvents)
  }
}
