/*
 * Shows the caller and callee trees for one element, using the server of a given configuration. On
 * each tree request, the browser converts the element's offset to a server position. It then
 * blocks cancellably while CallHierarchyNodeLoader prepares the root node for that position. The
 * tree structure is chosen by the requested type and shares the configuration's call hierarchy
 * customization.
 */
package dev.j_a.ide.lsp.features.hierarchy.callHierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure

/** The callers and callees, as the server has them, of the element the browser was opened on. */
internal class LanguageServerCallHierarchyBrowser(
    val project: Project,
    target: PsiElement,
    val configuration: LanguageServerConfiguration<*>,
) : CallHierarchyBrowserBase(project, target) {
    /**
     * The customization is read from the configuration on each call rather than kept.
     */
    fun support(): LanguageServerCallHierarchySupport = configuration.descriptor.clientCustomization.callHierarchySupport

    override fun createHierarchyTreeStructure(type: String, psiElement: PsiElement): HierarchyTreeStructure? {
        val file = psiElement.containingFile
        val documentId = DocumentUris.asIdentifier(configuration.uriFromClient(file.virtualFile))
        // The element's text offset is converted with the server's position encoding, because the
        // server expects positions in its own units.
        val position = configuration.positionEncoding.offsetToPosition(file.fileDocument, psiElement.textOffset)
        // The base node is loaded again for every tree type requested; a null result means no tree
        // is shown.
        val base = runBlockingCancellable { CallHierarchyNodeLoader(this@LanguageServerCallHierarchyBrowser, documentId, position, psiElement).load() }
            ?: return null
        // Any type other than the caller type gives the callee tree.
        return if (type == getCallerType()) CallerTreeStructure(project, configuration, support(), base)
        else CalleeTreeStructure(project, configuration, support(), base)
    }
}
