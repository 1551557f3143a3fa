/*
 * Sends a hover request for one document URI and LSP position through the server's suspending text
 * document service and returns the server's Hover, which may be null.
 */
package dev.j_a.ide.lsp.features.documentation

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Suspending wrapper around [SuspendingTextDocumentService.hover].
 */
internal class HoverRequest(
  val uri: DocumentUri,
  val position: Position,
) {
  /**
   * The URI is wrapped as a text document identifier by DocumentUris before building HoverParams.
   */
  suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): Hover? = server.textDocumentService.hover(HoverParams(DocumentUris.asIdentifier(uri), position))
}
