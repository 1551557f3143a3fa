/*
 * Picks the content-change events out of a file system event batch and gives them to a
 * DidSaveChangeApplier; a batch without content changes yields no applier.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.AsyncFileListener.ChangeApplier
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

internal class DidSaveDocumentListener : AsyncFileListener {
  override fun prepareChange(events: List<VFileEvent>): ChangeApplier? {
    val relevantEvents = events.filterIsInstance<VFileContentChangeEvent>()

    if (relevantEvents.isEmpty()) return null
    return DidSaveChangeApplier(events = relevantEvents)
  }
}
