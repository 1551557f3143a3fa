package dev.ide.lsp.features.goToSuper

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `typeHierarchy/supertypes` — queries the type hierarchy to find all
 * supertypes of the type at the given position.
 *
 * The hierarchy is prepared from [params] (via
 * `textDocument/prepareTypeHierarchy`), then the supertypes of every
 * resulting item are collected.
 */
internal class TypeHierarchySupertypesAction internal constructor(
    private val params: TypeHierarchyPrepareParams,
) {

    /**
     * Query the type hierarchy for supertypes.
     *
     * First prepares the hierarchy via `textDocument/prepareTypeHierarchy`
     * to get the [TypeHierarchyItem]s, then requests their supertypes via
     * `typeHierarchy/supertypes`.
     *
     * @param server the resolved language server.
     * @return the list of [TypeHierarchyItem]s representing supertypes,
     *         or `null` when the server returns null for the prepare step.
     *         A null supertypes answer for an item adds nothing.
     */
    public suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TypeHierarchyItem>? {
        val items = server.textDocumentService.prepareTypeHierarchy(params)
            ?: return null
        return items.flatMap { item ->
            server.textDocumentService.typeHierarchySupertypes(
                TypeHierarchySupertypesParams(item),
            ) ?: emptyList()
        }
    }
}
