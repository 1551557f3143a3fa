/*
 * Asks the language server described by configuration for the references at a position in one
 * document, and returns the reported locations, or null.
 */
package dev.ide.lsp.features.references.usage

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position

class ReferenceLocationsRequest(
    private val configuration: LanguageServerConfiguration<*>,
    private val uri: DocumentUri,
    private val position: Position,
    private val includeDeclaration: Boolean
) {

    suspend operator fun invoke(): List<Location>? {
        // ReferencesRequestLambda builds the request from uri, position and includeDeclaration;
        // this call suspends until the server's answer arrives.
        return configuration.sendRequestAsync(ReferencesRequestLambda(uri, position, includeDeclaration))
    }
}
