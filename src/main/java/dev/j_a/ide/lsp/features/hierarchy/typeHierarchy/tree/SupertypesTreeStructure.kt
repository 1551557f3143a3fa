/*
 * Builds the supertypes side of a type hierarchy tree, loading each node's parents from the
 * language server when that node is expanded. loadChildren unwraps the LSP item, sends the
 * supertypes request through TypeHierarchySupertypesLambda, and wraps each result in an adapter
 * tagged with the configuration id.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.TypeHierarchySupertypesLambda

internal class SupertypesTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    adapter: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure(
    project,
    serverConfiguration,
    adapter,
    baseNodeDescriptor
) {

    override suspend fun loadChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        // The cast fails with ClassCastException for any item that is not a
        // TypeHierarchyItemAdapter.
        return (item as TypeHierarchyItemAdapter).item.let { typeHierarchyItem ->
            val supertypes = getConfiguration().sendRequestAsync(TypeHierarchySupertypesLambda(typeHierarchyItem))
            // A null result gives no children; otherwise the server's order is kept and equal
            // adapters collapse.
            supertypes?.mapTo(LinkedHashSet(supertypes.size)) { TypeHierarchyItemAdapter(getConfiguration().id, it) }
                ?: emptySet()
        }
    }
}
