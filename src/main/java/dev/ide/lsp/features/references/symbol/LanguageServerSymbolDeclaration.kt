/*
 * Declares a language server symbol in a PSI element. The declaration holds the element, a range
 * and a name, and builds its symbol from them when first asked. The secondary constructor uses the
 * element's own range and text.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** The declaration of the symbol [name] at the file range [range] of [declaringElement]. */
class LanguageServerSymbolDeclaration(
    private val project: Project,
    private val configurationId: LanguageServerConfigurationId,
    private val documentUri: DocumentUri,
    private val declaringElement: PsiElement,
    private val range: TextRange,
    private val name: String,
) : PsiSymbolDeclaration {
    /** The declaration of the symbol that is [declaringElement] itself. */
    constructor(project: Project, configurationId: LanguageServerConfigurationId, documentUri: DocumentUri, declaringElement: PsiElement) :
        this(project, configurationId, documentUri, declaringElement, declaringElement.textRange, declaringElement.text)

    /**
     * Built on first use and then reused, so each call returns the same symbol; the container name
     * is the declaring file's name.
     */
    private val symbol by lazy {
        LanguageServerSourceSymbol(project, configurationId, documentUri, range, declaringElement.containingFile.name, name)
    }

    override fun getSymbol(): Symbol = symbol
}
