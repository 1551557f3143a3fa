/*
 * Builds an LSP references request for one position in a document and sends it through the
 * server's text document service. It returns the locations the server gives back, or null.
 */
package dev.ide.lsp.features.references.usage

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Implementing a suspending function type lets an instance be passed wherever such a function
 * taking the server is expected.
 */
internal class ReferencesRequestLambda(
    private val uri: DocumentUri,
    private val position: Position,
    private val includeDeclaration: Boolean,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<Location>? {
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Location>? {
        val service = server.textDocumentService
        // ReferenceContext carries includeDeclaration, so the server decides whether the
        // declaration site is among the locations.
        val params = ReferenceParams(
            DocumentUris.asIdentifier(uri),
            position,
            ReferenceContext(includeDeclaration),
        )
        return service.references(params)
    }
}
