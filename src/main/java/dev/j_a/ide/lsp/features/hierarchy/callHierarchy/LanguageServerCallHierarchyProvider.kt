/*
 * Connects the IDE's hierarchy framework to language-server call hierarchies. getTarget resolves
 * the element from the action's data context, createHierarchyBrowser builds a language-server
 * browser for that element, and browserActivated switches that browser to the caller view.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowser
import com.intellij.ide.hierarchy.HierarchyProvider
import com.intellij.ide.hierarchy.NotImplementedHierarchyBrowser
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport

internal class LanguageServerCallHierarchyProvider : HierarchyProvider {

    /**
     * A null at any step of the chain, such as no matching support or no call hierarchy
     * customization, gives a null target.
     */
    override fun getTarget(dataContext: DataContext): PsiElement? =
        LanguageServerCallHierarchySupport.find(dataContext)
            ?.descriptor
            ?.clientCustomization
            ?.callHierarchySupport
            ?.findTargetElement(dataContext)

    override fun createHierarchyBrowser(target: PsiElement): HierarchyBrowser {
        // Support is looked up again from the target element, because only the element is passed
        // here, and NotImplementedHierarchyBrowser is the fallback.
        val configuration = LanguageServerCallHierarchySupport.find(target)
            ?: return NotImplementedHierarchyBrowser(target)
        return LanguageServerCallHierarchyBrowser(target.project, target, configuration)
    }

    override fun browserActivated(hierarchyBrowser: HierarchyBrowser) {
        // Browsers of any other type are left unchanged.
        if (hierarchyBrowser !is LanguageServerCallHierarchyBrowser) {
            return
        }

        hierarchyBrowser.changeView(CallHierarchyBrowserBase.getCallerType())
    }
}
