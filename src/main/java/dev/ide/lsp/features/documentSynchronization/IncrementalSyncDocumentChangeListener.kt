/*
 * Reports editor edits of one document to one language server configuration when incremental sync
 * is supported. An ordinary edit is sent before it is applied, as a ranged change computed against
 * the old text, with the version predicted as one past the current one. A whole-text replacement,
 * or the end of a bulk update whose fragments were never reported, instead sends the full text
 * after the change, with the document's version read as it then stands.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.positionEncoding.textRangeToRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import dev.j_a.ide.lsp.api.uri.lspVersionOf
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * Listens for document changes triggered from the editor and sends incremental
 * changes to the language server.
 */
class IncrementalSyncDocumentChangeListener(
  private val configuration: LanguageServerConfiguration<*>,
) : BulkAwareDocumentListener {
  override fun beforeDocumentChangeNonBulk(event: DocumentEvent) {
    val document = event.document
    val editedFile = FileDocumentManager.getInstance().getFile(document) ?: return

    if (!isIncrementalSupported(editedFile)) return
    if (event.isWholeTextReplaced) return // handled by documentChangedNonBulk()

    if (!TextSync.isSupported(editedFile, configuration)) return

    // The replaced span is offset to offset + oldLength in the still-unchanged text; e.g.
    // replacing 3 characters at offset 10 sends the range for offsets 10 to 13 with the new
    // fragment, converted using the server's position encoding.
    val changeEvent = TextDocumentContentChangeEvent(
      configuration.positionEncoding.textRangeToRange(
        document,
        TextRange(event.offset, event.offset + event.oldLength),
      ),
      event.newFragment.toString(),
    )

    // The version is read before the edit lands, so adding one names the version the document
    // reaches once this change is applied.
    val versionedFile = VersionedTextDocumentIdentifier(
      /* uri = */ configuration.uriFromClient(editedFile).serverUri,
      /* version = */ lspVersionOf(document) + 1,
    )

    TextSync.sendDidChange(
      configuration,
      versionedFile,
      listOf(changeEvent),
    )
  }

  override fun documentChangedNonBulk(event: DocumentEvent) {
    if (event.isWholeTextReplaced) {
      syncDocumentText(event.document)
    }
  }

  override fun bulkUpdateFinished(document: Document) {
    syncDocumentText(document)
  }

  /**
   * Runs after the change, so the version from asVersionedIdentifier already reflects it and no
   * increment is needed.
   */
  private fun syncDocumentText(document: Document) {
    val editedFile = FileDocumentManager.getInstance().getFile(document) ?: return

    if (!isIncrementalSupported(editedFile)) return

    ThreadingAssertions.assertReadAccess()

    if (!TextSync.isSupported(editedFile, configuration)) return

    TextSync.sendDidChange(
      configuration,
      /* versionedIdentifier = */ configuration.uriFromClient(editedFile).asVersionedIdentifier(document),
      /* contentChanges = */ listOf(TextDocumentContentChangeEvent(document.text)),
    )
  }

  private fun isIncrementalSupported(editedFile: VirtualFile): Boolean =
    configuration.isSupported(editedFile, ServerFeatures.TextSync.incrementalTextDocumentSync, null)
}
