/*
 * Resolves which server configuration answers type hierarchy requests, from either a data context
 * or a PSI element; both paths end in the shared lookup with the typeHierarchy feature, which
 * takes the first matching server.
 */
package dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** The client's part of the type hierarchy of a server. */
interface LanguageServerTypeHierarchySupport : LanguageServerHierarchySupport {
    companion object {
        /**
         * Looks up by the context's PSI file, not its element; a context without a PSI file gives
         * null.
         */
        fun find(dataContext: DataContext): LanguageServerConfiguration<*>? = find(CommonDataKeys.PSI_FILE.getData(dataContext))
        fun find(element: PsiElement?): LanguageServerConfiguration<*>? = LanguageServerHierarchySupport.find(element, ServerFeatures.TextDocument.typeHierarchy)
    }
}
