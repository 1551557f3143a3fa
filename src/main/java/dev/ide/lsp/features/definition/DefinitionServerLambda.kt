/*
 * Performs the server side of a definition lookup. Given a server, it packs the captured URI and
 * position into LSP definition parameters and awaits that server's textDocument/definition reply,
 * which is either plain locations or location links.
 */
package dev.ide.lsp.features.definition

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Asks a single language server for the definition at the given document position.
 */
internal class DefinitionServerLambda(
    private val uri: DocumentUri,
    private val position: Position,
) {

    suspend operator fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>
    ): Either<List<Location>, List<LocationLink>>? {
        val textDocumentService = server.textDocumentService
        // The URI is wrapped as a text document identifier because DefinitionParams takes one
        // alongside the zero-based LSP position.
        val params = DefinitionParams(
            DocumentUris.asIdentifier(uri),
            position
        )
        return textDocumentService.definition(params)
    }
}
