/*
 * Builds a document highlight request for one document URI and position, then sends it to
 * whichever suspending language server it is given.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.services.LanguageServer

internal class HighlightRequestSender(
  val uri: DocumentUri,
  val position: Position
) {

  /**
   * The URI is wrapped as a text document identifier, which the highlight parameters need.
   */
  suspend fun invoke(
    server: SuspendingLanguageServer<out LanguageServer>
  ) =
    server.textDocumentService.documentHighlight(DocumentHighlightParams(DocumentUris.asIdentifier(uri), position))
}
