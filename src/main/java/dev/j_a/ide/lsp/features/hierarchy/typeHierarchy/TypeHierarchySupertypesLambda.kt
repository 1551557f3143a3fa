/*
 * Wraps a supertypes request for one hierarchy item as a suspending function value; the item is
 * sent back to the server unchanged as the request parameter.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Asks the language server for the supertypes of the given type hierarchy item.
 */
internal class TypeHierarchySupertypesLambda(private val item: TypeHierarchyItem) :
    suspend (SuspendingLanguageServer<out LanguageServer>) -> List<TypeHierarchyItem>?  {

    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        val params = TypeHierarchySupertypesParams(item)
        // A null answer from the server is returned as is.
        return server.textDocumentService.typeHierarchySupertypes(params)
    }
}
