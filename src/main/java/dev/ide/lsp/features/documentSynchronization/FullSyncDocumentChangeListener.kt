/*
 * Sends the whole document text as one didChange to a single language server configuration, after
 * every non-bulk edit and once when a bulk update finishes, so a bulk update is reported as one
 * message rather than one per fragment.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

/**
 * Listens for document changes triggered from the editor and sends the full
 * document text to the language server.
 */
class FullSyncDocumentChangeListener(
  private val configuration: LanguageServerConfiguration<*>,
) : BulkAwareDocumentListener {
  override fun documentChangedNonBulk(event: DocumentEvent) {
    sendFullTextChange(event.document)
  }

  override fun bulkUpdateFinished(document: Document) {
    sendFullTextChange(document)
  }

  private fun sendFullTextChange(document: Document) {
    ThreadingAssertions.assertReadAccess()

    // Documents with no backing virtual file cannot be mapped to a server URI and are ignored.
    val editedFile = FileDocumentManager.getInstance().getFile(document) ?: return

    // The feature check needs only the file, so it runs before the URI is computed.
    if (!configuration.isSupported(editedFile, ServerFeatures.TextSync.fullTextDocumentSync, null)) return

    val normalizedUri = configuration.uriFromClient(editedFile)
    if (!TextSync.isSupported(editedFile, configuration)) return
    if (!TextSync.isManaged(configuration, normalizedUri)) return

    // A content change without a range means the text replaces the entire document; the version is
    // read from the document after the edit has been applied.
    TextSync.sendDidChange(
      configuration,
      normalizedUri.asVersionedIdentifier(document),
      listOf(TextDocumentContentChangeEvent(document.text)),
    )
  }
}
