/*
 * Builds the subtypes side of a type hierarchy tree, fetching each node's children from the
 * language server only when that node is expanded. loadChildren unwraps the LSP item from its
 * TypeHierarchyItemAdapter, sends a typeHierarchySubtypes request for it, and wraps each returned
 * item in a new adapter tagged with the configuration id.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

import org.eclipse.lsp4j.TypeHierarchySubtypesParams

internal class SubtypesTreeStructure(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    adapter: LanguageServerTypeHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure(
    project,
    serverConfiguration,
    adapter,
    baseNodeDescriptor,
) {
    init {
        // Registers the base descriptor as the tree's root element; the supertypes structure does
        // not make this call.
        setBaseElement(myBaseDescriptor)
    }

    override suspend fun loadChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        // The cast assumes every item in this tree is a TypeHierarchyItemAdapter; any other item
        // type throws ClassCastException.
        return (item as TypeHierarchyItemAdapter).item.let { typeHierarchyItem ->
            val subtypes = getConfiguration().sendRequestAsync { it.textDocumentService.typeHierarchySubtypes(TypeHierarchySubtypesParams(typeHierarchyItem)) }
            // A null response becomes an empty set; LinkedHashSet keeps the server's order and
            // drops adapters that compare equal.
            subtypes?.mapTo(LinkedHashSet(subtypes.size)) { TypeHierarchyItemAdapter(getConfiguration().id, it) }
                ?: emptySet()
        }
    }
}
