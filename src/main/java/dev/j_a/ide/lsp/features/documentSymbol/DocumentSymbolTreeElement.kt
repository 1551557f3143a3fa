/*
 * Presents one server DocumentSymbol as a structure view node, with its name as the text and its
 * detail as the location string. Children are built again, recursively, from the symbol's own
 * children on every call, and they share the same configuration and file. Navigation turns the
 * start of the symbol's selection range into an offset with the server's position encoding and
 * then opens the file there.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DocumentSymbol

/** A document symbol in the structure view: its name, its detail and its children; it navigates to its name. */
class DocumentSymbolTreeElement(
    private val configuration: LanguageServerConfiguration<*>,
    private val file: PsiFile,
    val symbol: DocumentSymbol,
) : StructureViewTreeElement {
    override fun getValue(): Any = symbol

    override fun getPresentation(): ItemPresentation = object : ItemPresentation {
        override fun getPresentableText(): String = symbol.name
        override fun getLocationString(): String? = symbol.detail
    }

    /**
     * A null children list makes the node a leaf. New child elements are created on each call, not
     * kept.
     */
    override fun getChildren(): Array<TreeElement> =
        symbol.children.orEmpty().map { DocumentSymbolTreeElement(configuration, file, it) }.toTypedArray()

    override fun navigate(requestFocus: Boolean) {
        // The selection range (usually the name) is used rather than the full range, so the caret
        // lands on the name and not at the start of the body.
        val offset = configuration.positionEncoding.positionToOffset(file.fileDocument, symbol.selectionRange.start)
        OpenFileDescriptor(file.project, file.virtualFile, offset).navigate(requestFocus)
    }
}
