/*
 * Wraps a prepare-type-hierarchy request as a suspending function value, so a caller can run it
 * against a server of its choice; the document and position are fixed at construction and reused
 * on each call.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Asks the language server for the type hierarchy items at the given position of a document.
 */
internal class PrepareTypeHierarchyLambda(
    private val textDocument: TextDocumentIdentifier,
    private val position: Position,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<TypeHierarchyItem>? {

    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        val params = TypeHierarchyPrepareParams(textDocument, position)
        // A null answer from the server is passed on as is, not turned into an empty list.
        return server.textDocumentService.prepareTypeHierarchy(params)
    }
}
