/*
 * Shows the supertype and subtype trees, as one server has them, of the browser's element. The
 * server's type hierarchy item for the element is prepared lazily, once. Each tree request wraps
 * that item in a root node descriptor and builds a supertypes or subtypes structure around it.
 * isInterface reports whether the prepared item has the interface kind.
 */
package dev.j_a.ide.lsp.features.hierarchy.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SubtypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.SupertypesTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.typeHierarchy.tree.TypeHierarchyItemAdapter
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TypeHierarchyItem

/** The supertypes and subtypes, as the server has them, of the type the browser was opened on. */
internal class LanguageServerTypeHierarchyBrowser(
    val project: Project,
    target: PsiElement,
    val configuration: LanguageServerConfiguration<*>,
) : TypeHierarchyBrowserBase(project, target) {
    /**
     * This is a getter, so the customization is read from the configuration on every access.
     */
    private val support get() = configuration.descriptor.clientCustomization.typeHierarchySupport

    /** The type at the target, prepared once by the server; like the call hierarchy, only a single item is shown. */
    private val item: TypeHierarchyItem? by lazy {
        // This body runs only on the first access to item. Its result is kept for the browser's
        // lifetime, null included, so both tree types share one prepare request and a failed
        // prepare is not retried.
        val file = element.containingFile
        val documentId = DocumentUris.asIdentifier(configuration.uriFromClient(file.virtualFile))
        // The offset is converted with the server's position encoding because the request takes a
        // position in the server's units.
        val position = configuration.positionEncoding.offsetToPosition(file.fileDocument, element.textOffset)
        // singleOrNull gives null for an empty or multi-item answer; for example, a server that
        // returns two candidates gets no tree.
        runBlockingCancellable { configuration.sendRequestAsync(PrepareTypeHierarchyLambda(documentId, position)) }?.singleOrNull()
    }

    /**
     * Gives false when no item was prepared, since null never equals Interface.
     */
    fun isInterface(): Boolean = item?.kind == SymbolKind.Interface

    override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure? {
        // When no item was prepared, the method returns null here, before any node is built, so no
        // tree is shown.
        val base = LanguageServerHierarchyNodeDescriptor(project, null, true, support, psiElement, TypeHierarchyItemAdapter(configuration.id, item ?: return null))
        // Any type other than the supertypes type gives the subtypes tree.
        return if (type == getSupertypesHierarchyType()) SupertypesTreeStructure(project, configuration, support, base)
        else SubtypesTreeStructure(project, configuration, support, base)
    }
}
