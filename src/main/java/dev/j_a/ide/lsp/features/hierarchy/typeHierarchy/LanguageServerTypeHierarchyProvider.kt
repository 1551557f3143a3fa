/*
 * Connects the IDE's type hierarchy action to a language server. It finds the target element
 * through the matching type hierarchy support, builds a browser backed by the language server for
 * that element, and chooses the first view once the browser is shown. Each step looks up the
 * support again from its own input, either the data context or the element.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.NotImplementedHierarchyBrowser
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport

class LanguageServerTypeHierarchyProvider : HierarchyProvider {

    override fun getTarget(dataContext: DataContext): PsiElement? {
        // With no matching support for this context there is no target, so no type hierarchy is
        // offered; which element to use is left to the found configuration's client customization.
        val configuration = LanguageServerTypeHierarchySupport.find(dataContext) ?: return null

        return configuration.descriptor.clientCustomization
            .typeHierarchySupport.findTargetElement(dataContext)
    }

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser {
        val configuration = LanguageServerTypeHierarchySupport.find(target)
        // Without matching support for the element, the platform's placeholder browser is returned
        // instead of a browser backed by the language server.
        if (configuration == null) {
            return NotImplementedHierarchyBrowser(target)
        }

        return LanguageServerTypeHierarchyBrowser(target.project, target, configuration)
    }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {
        // Other kinds of browser keep whatever view they already have.
        if (hierarchyBrowser !is LanguageServerTypeHierarchyBrowser) {
            return
        }

        // Interfaces open with their subtypes, everything else with the full type hierarchy
        val viewType =
            if (hierarchyBrowser.isInterface()) {
                TypeHierarchyBrowserBase.getSubtypesHierarchyType()
            }
            else {
                TypeHierarchyBrowserBase.getTypeHierarchyType()
            }

        hierarchyBrowser.changeView(viewType)
    }
}
