package dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams

/**
 * Tree structure for incoming calls in a call hierarchy.
 * 
 * This class implements the tree structure specifically for visualizing incoming calls
 * in a call hierarchy. When expanded, nodes show the functions that call the current
 * function.
 * 
 * @param project The current project
 * @param configuration The language server configuration
 * @param adapter The call hierarchy support adapter
 * @param baseNodeDescriptor The base node descriptor for the root node
 */
internal class CallerTreeStructure(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor
) :
    AbstractLanguageServerTreeStructure(project, configuration, adapter, baseNodeDescriptor) {

    /**
     * Loads the children of a node in the caller hierarchy.
     * 
     * This method sends a callHierarchy/incomingCalls request to the language server
     * to retrieve functions that call the current function.
     * 
     * @param item The parent node to load children for
     * @return A set of child nodes representing incoming calls
     */
    override suspend fun loadChildren(item: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        item as CallHierarchyItemAdapter

        // Send a request to the language server to get incoming calls for the current item
        val result = getConfiguration().sendRequestAsync { 
            it.textDocumentService.callHierarchyIncomingCalls(
                CallHierarchyIncomingCallsParams(item.item)
            )
        }
        
        // Convert the result to a set of hierarchy items
        return result
            ?.mapTo(LinkedHashSet(result.size)) { CallHierarchyItemAdapter(getConfiguration().id, it.from) }
            ?: emptySet()
    }
}
