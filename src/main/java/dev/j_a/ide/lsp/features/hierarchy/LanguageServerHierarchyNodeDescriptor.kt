/*
 * Represents one node of a language-server hierarchy tree, drawing its item through the support
 * object and opening the item's location on navigation. A descriptor whose item is null still
 * shows, but it cannot navigate and gets no support-drawn text. update rebuilds the text from
 * scratch and reports whether the text or the cut colour changed.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.util.CompositeAppearance
import com.intellij.openapi.util.Comparing
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.findFileFromServerUri
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchySupport
import java.awt.Color

internal class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parentDescriptor: HierarchyNodeDescriptor?,
    isBase: Boolean,
    private val support: LanguageServerHierarchySupport,
    psiElement: PsiElement,
    val item: LanguageServerHierarchyItem?
) : HierarchyNodeDescriptor(
    project,
    parentDescriptor,
    psiElement,
    isBase
),
    Navigatable {
    /**
     * Only nodes with an item can navigate, and navigate still returns silently when the
     * configuration or the file cannot be found.
     */
    override fun canNavigate(): Boolean = item != null

    override fun navigate(requestFocus: Boolean) {
        val item = item ?: return
        // The item's server URI is resolved to a file through the configuration that its id finds
        // in this project.
        val file = item.configurationId.find(project)
            ?.let { findFileFromServerUri(it, item.uri) }
            ?: return

        // Opens the editor at the start of the item's range, and the end of the range is not used.
        OpenFileDescriptor(
            project,
            file,
            item.range.start.line,
            item.range.start.character
        ).navigate(requestFocus)
    }

    override fun update(): Boolean {
        val oldText = myHighlightedText
        // A fresh appearance is built on each call so that the previous one can be compared
        // afterwards.
        myHighlightedText = CompositeAppearance()

        item?.let {
            support.updateAppearance(
                it,
                myHighlightedText,
                psiElement
            )
        }

        var myColor: Color? = null
        // Elements marked as cut in the clipboard are drawn in the cut colour, and otherwise the
        // colour is reset to null.
        if (CopyPasteManager.getInstance().isCutElement(element)) {
            myColor = CopyPasteManager.getCutColor()
        }

        // A change is reported when either the text or the colour differs from the last update, so
        // an element cut since then returns true even with unchanged text.
        val changes = !Comparing.equal(oldText, myHighlightedText) ||
                !Comparing.equal(myColor, this.myColor)

        setIcon(myHighlightedText.icon)
        this.myColor = myColor

        return changes
    }
}
