package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope
import com.intellij.usages.impl.rules.UsageType

/** Which implementations a Go to Implementation shows. */
open class ClientImplementationSupport {
    /**
     * The default keeps the scope unchanged.
     */
    open fun implementationSearchScope(project: Project, scope: SearchScope): SearchScope = scope
    /**
     * Every candidate passes by default; an override can drop results such as the source itself.
     */
    open fun isValidImplementationItem(source: PsiElement, candidate: PsiElement): Boolean = true
}

/** Where the symbols of a server are declared. */
open class ClientNavigationSupport {
    /**
     * Every element is a candidate by default; [offsetInElement] counts from the element's start.
     */
    open fun isDefinitionSymbolCandidate(element: PsiElement, offsetInElement: Int): Boolean = true
}

/** How a Find Usages searches and groups the references of a server. */
open class ClientFindUsagesSupport {
    /** Whether the usages of a reference are searched from its definitions rather than from the reference. */
    open fun isSearchFromReferenceDefinition(editor: Editor, psiFile: PsiFile, file: VirtualFile): Boolean = false

    /** The usage type of a reference, null for a plain reference. */
    open fun findUsageType(file: PsiFile, range: TextRange): UsageType? = null
}

/** Where the Go to Declaration action of a server shows. */
open class ClientGoToDeclarationSupport {
    /**
     * Visible everywhere by default; [actionPlace] names the place asking.
     */
    open fun isActionVisible(project: Project, actionPlace: String, file: VirtualFile): Boolean = true
}
