/*
 * Answers the IDE's declaration query for a PSI element by asking each language-server
 * configuration that supports go-to-definition for the element's file. For real PSI, the first
 * configuration that treats the element both as a candidate at the offset and as a definition
 * yields one declaration wrapping the element. If there is none, each candidate configuration
 * computes a range inside the element. Each configuration that finds one adds a declaration
 * carrying that range and its file text.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

// Provides the symbol declaration(s) for a go-to-definition.
class LazyLanguageServerSymbolDeclarationProvider : PsiSymbolDeclarationProvider {

    override fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<PsiSymbolDeclaration> {
        // A negative offset yields no declarations.
        if (offsetInElement < 0) return emptyList()
        val file = element.containingFile ?: return emptyList()
        if (!file.isValid) return emptyList()
        val project = file.project
        // A file with no VirtualFile has nothing for uriFromClient to turn into a URI, so it gets
        // no declarations.
        val virtualFile = file.virtualFile ?: return emptyList()
        // Only configurations where both the server and the client enable go-to-definition for
        // this file take part, and none means an empty result.
        val lspConfigurations = LanguageServerManager.getInstance(project).findServerConfigurations { isGoToDefinitionSupported(virtualFile, it) }
        if (lspConfigurations.isEmpty()) return emptyList()

        // If PSI is "real", assume we can use the PSI element itself
        if (LanguageServerPSI.isRealPsiFile(element)) {
            lspConfigurations.forEach {
                if (it.descriptor.clientCustomization.navigationSupport.isDefinitionSymbolCandidate(element, offsetInElement)) {
                    // Only the definition itself is returned as the declaration
                    val isDef = it.descriptor.clientCustomization.languageSyntaxSupport.isDefinition(element)
                    if (isDef) {
                        // This return leaves getDeclarations from inside forEach, so later
                        // configurations are not consulted; if no configuration calls the element
                        // a definition, control falls through to the range-based pass.
                        return listOf(
                            LanguageServerSymbolDeclaration(
                                project,
                                it.id,
                                it.uriFromClient(virtualFile),
                                element
                            )
                        )
                    }
                }
            }
        }

        // Otherwise, derive the declaration range from the file text
        val fileText = file.text
        // Several configurations may each add a declaration here.
        val result = mutableListOf<LanguageServerSymbolDeclaration>()
        lspConfigurations.forEach {
            if (!it.descriptor.clientCustomization.navigationSupport.isDefinitionSymbolCandidate(element, offsetInElement))
                // Skips only this configuration, and the loop goes on with the next.
                return@forEach
            val defRange = it.descriptor.clientCustomization
                .languageSyntaxSupport
                .findElementRange(element, offsetInElement)
            // A configuration that finds no range adds nothing, so the result can end up empty.
            if (defRange != null) {
                // The stored text is cut from the whole file text, so defRange is read as file
                // offsets.
                result.add(
                    LanguageServerSymbolDeclaration(
                        project,
                        it.id,
                        it.uriFromClient(virtualFile),
                        element,
                        defRange,
                        defRange.substring(fileText)
                    )
                )
            }
        }
        return result
    }

    /**
     * Requires the server capability and the client feature for go-to-definition together, checked
     * against this file.
     */
    private fun isGoToDefinitionSupported(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean {
        return configuration.isSupported(file, ServerFeatures.TextDocument.goToDefinition, ClientFeatures.TextDocument.goToDefinition)
    }

}
