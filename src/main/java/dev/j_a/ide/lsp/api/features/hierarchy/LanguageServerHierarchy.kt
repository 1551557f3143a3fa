package dev.j_a.ide.lsp.api.features.hierarchy

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.findFileFromServerUri
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolKind

/** An item of a call or type hierarchy, as the server sent it. */
interface LanguageServerHierarchyItem {
    val configurationId: LanguageServerConfigurationId
    val name: String
    val detail: String?
    val kind: SymbolKind
    val uri: String
    val range: Range
    val selectionRange: Range

    /**
     * Each call builds a new element. The item's file is only looked up once that element's file
     * or range is first asked for.
     */
    fun createHierarchyPsiElement(project: Project, positionEncoding: PositionEncoding): PsiElement =
        LazyHierarchyPsiElement(project, this, positionEncoding)
}

/** How the nodes of a hierarchy look and where a hierarchy starts. */
interface LanguageServerHierarchySupport {
    /**
     * This shows the name, then any detail that is not blank in parentheses: name "foo" with
     * detail "Bar" gives "foo (Bar)".
     */
    fun updateAppearance(item: LanguageServerHierarchyItem, appearance: CompositeAppearance, psiElement: PsiElement?) {
        appearance.ending.addText(item.name)
        item.detail?.takeIf { it.isNotBlank() }?.let { appearance.ending.addText(" ($it)") }
    }

    /** The element the server prepares the hierarchy at. */
    fun findTargetElement(dataContext: DataContext): PsiElement? = CommonDataKeys.PSI_ELEMENT.getData(dataContext)

    companion object {
        /** The first server that offers [feature] for the file of [element]. */
        fun find(element: PsiElement?, feature: ServerFeature<*>): LanguageServerConfiguration<*>? {
            val file = element?.containingFile?.virtualFile ?: return null
            // This is null when the element or its file has no virtual file. When several servers
            // offer the feature, only the first is used.
            return LanguageServerManager.getInstance(element.project).findServerConfigurations { it.isSupported(file, feature, null) }.firstOrNull()
        }
    }
}

/** The PSI element of a hierarchy item: the item's selection range, its file looked up when first needed. */
class LazyHierarchyPsiElement(
    private val project: Project,
    val item: LanguageServerHierarchyItem,
    private val positionEncoding: PositionEncoding,
) : UserDataHolderBase(), PsiElement {
    /**
     * This is looked up again on every access rather than stored.
     */
    val configuration: LanguageServerConfiguration<*>? get() = item.configurationId.find(project)

    /**
     * The lookup runs once, and its result is cached even when it is null. A file that is not
     * found then stays null for this element.
     */
    private val file: PsiFile? by lazy { configuration?.let { findFileFromServerUri(it, item.uri) }?.findPsiFile(project) }

    override fun getProject() = project
    override fun getContainingFile(): PsiFile? = file
    /**
     * This is null while the file is unknown. Otherwise it is the item's selection range, not its
     * full range, converted with the server's encoding.
     */
    override fun getTextRange(): TextRange? = file?.let { positionEncoding.rangeToTextRange(it.fileDocument, item.selectionRange) }
    override fun toString() = item.name
}
