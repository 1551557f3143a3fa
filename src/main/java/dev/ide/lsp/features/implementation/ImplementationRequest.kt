/*
 * Packages a document identifier and a position as a suspending function that, given a server,
 * asks its text document service for implementations at that position.
 */
package dev.ide.lsp.features.implementation

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Because the class implements the suspend function type, a caller can hand an instance to code
 * that runs it against a server; the result is either plain locations or location links.
 */
internal class ImplementationRequest(
    private val identifier: TextDocumentIdentifier,
    private val position: Position,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> Either<List<Location>, List<LocationLink>> {
    override suspend fun invoke(
        server: SuspendingLanguageServer<out LanguageServer>,
    ): Either<List<Location>, List<LocationLink>> {
        val textDocumentService = server.textDocumentService
        return textDocumentService.implementation(
            ImplementationParams(identifier, position),
        )
    }
}
