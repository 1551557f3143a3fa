/*
 * Supplies a symbol-kind label as the description of lazy hierarchy PSI elements, taken from the
 * client customization of the element's configuration.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.features.hierarchy.LazyHierarchyPsiElement

class LanguageServerElementDescriptionProvider : ElementDescriptionProvider {
    override fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String? {
        val hierarchyElement = element as? LazyHierarchyPsiElement ?: return null
        // Returns null for any other element, or when any link from the configuration down to
        // symbolKindSupport is null.
        return hierarchyElement
            .configuration
            ?.descriptor
            ?.clientCustomization
            ?.symbolKindSupport
            ?.label(hierarchyElement.item.kind)
    }
}
