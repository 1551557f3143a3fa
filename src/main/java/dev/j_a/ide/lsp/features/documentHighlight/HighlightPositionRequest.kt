package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentHighlight

/**
 * Converts the offset to a position, inside a read action unless read access is already allowed,
 * and then requests the document highlights for that position.
 */
internal class HighlightPositionRequest(
  val configuration: LanguageServerConfiguration<*>,
  val document: Document,
  val offset: Int,
  val uri: DocumentUri
) {

  suspend fun invoke(): List<DocumentHighlight>? {
    val position =
      if (application.isReadAccessAllowed) configuration.positionEncoding.offsetToPosition(document, offset)
      else readAction { configuration.positionEncoding.offsetToPosition(document, offset) }

    return configuration.sendRequestAsync(HighlightRequestSender(uri, position)::invoke)
  }
}
