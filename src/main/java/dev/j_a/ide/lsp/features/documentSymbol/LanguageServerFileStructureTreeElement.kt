/*
 * Forms the root node of a server-backed structure view: the file itself, whose children are the
 * server's document symbols. getChildren first asks the structure view model for symbols cached
 * under the server's URI for this file. Only when nothing is cached does it block cancellably to
 * load them, and a null load result becomes an empty list. Each entry is either a DocumentSymbol,
 * used as it is, or a flat SymbolInformation, which is turned into a childless DocumentSymbol.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DocumentSymbol

/** The file at the root of the structure view; its children are the document symbols of the server. */
class LanguageServerFileStructureTreeElement(
    val configuration: LanguageServerConfiguration<*>,
    private val file: PsiFile,
) : StructureViewTreeElement {
    override fun getValue(): Any = file

    override fun getPresentation() = ItemPresentation { file.name }

    override fun getChildren(): Array<TreeElement> {
        val uri = configuration.uriFromClient(file.virtualFile)
        // Checking the cache first means rebuilding the tree does not query the server again while
        // cached symbols exist.
        val symbols = LanguageServerStructureViewModel.getCachedSymbols(configuration, uri)
            ?: runBlockingCancellable { LoadDocumentSymbolsLambda(this@LanguageServerFileStructureTreeElement, uri)() }.orEmpty()
        // A flat list of SymbolInformation becomes symbols without children.
        return symbols.map {
            // SymbolInformation carries a single location range, so it serves as both the range
            // and the selection range; its containerName becomes the detail, which is shown as the
            // location string.
            DocumentSymbolTreeElement(configuration, file, it.right ?: DocumentSymbol(it.left.name, it.left.kind, it.left.location.range, it.left.location.range, it.left.containerName))
        }.toTypedArray()
    }

    override fun navigate(requestFocus: Boolean) = file.navigate(requestFocus)
}
