/*
 * Turns a document position into a definition lookup that the configuration runs against its
 * server, suspending until the answer arrives.
 */
package dev.ide.lsp.features.definition

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Sends a definition request for the given document position through the configured server.
 */
internal class DefinitionRequestLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val uri: DocumentUri,
    private val position: Position,
) {

    suspend operator fun invoke(): Either<List<Location>, List<LocationLink>>? {
        // The bound invoke reference lets sendRequestAsync supply the server, while the URI and
        // position are fixed when the server lambda is built here.
        return configuration.sendRequestAsync(DefinitionServerLambda(uri, position)::invoke)
    }
}
