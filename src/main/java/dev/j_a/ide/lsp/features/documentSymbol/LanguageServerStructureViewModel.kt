/*
 * Builds a structure view for a file whose symbols come from a language server. The root is a
 * LanguageServerFileStructureTreeElement, and its children are DocumentSymbolTreeElements. The
 * companion caches document-symbol responses per document URI through LanguageServerCacheManager.
 * getCurrentEditorElement converts symbol ranges to offsets using the configuration's position
 * encoding, then returns the innermost symbol that contains the caret.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewModelBase
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.cache.CacheKey
import dev.j_a.ide.lsp.api.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.Comparator
import java.util.TreeSet

class LanguageServerStructureViewModel(
    serverConfiguration: LanguageServerConfiguration<*>,
    file: PsiFile,
    editor: Editor
) : StructureViewModelBase(
    file,
    editor,
    LanguageServerFileStructureTreeElement(serverConfiguration, file)
), StructureViewModel.ElementInfoProvider {

    /**
     * Kept so getCurrentEditorElement can read the server's position encoding.
     */
    private val configuration: LanguageServerConfiguration<*> = serverConfiguration

    /**
     * Only the file root gets an expand marker regardless of its children.
     */
    override fun isAlwaysShowsPlus(element: StructureViewTreeElement): Boolean {
        return element is LanguageServerFileStructureTreeElement
    }

    /**
     * A symbol element is a leaf when its DocumentSymbol has null or empty children; no other
     * element is forced to be a leaf.
     */
    override fun isAlwaysLeaf(element: StructureViewTreeElement): Boolean {
        return element is DocumentSymbolTreeElement && element.symbol.children.isNullOrEmpty()
    }

    /**
     * Returns null when there is no editor or when no symbol range contains the caret offset.
     */
    override fun getCurrentEditorElement(): Any? {
        val editor = editor ?: return null
        val document = editor.document
        val offset = editor.caretModel.offset
        val positionEncoding = configuration.positionEncoding

        // Counts lines only, so a single-line symbol has span 0 whatever its columns.
        fun DocumentSymbol.span(): Int {
            return range.end.line - range.start.line
        }

        // ordered by line span, then by later start and earlier end column, so the innermost symbol around the caret comes first
        val result: MutableSet<DocumentSymbol> = TreeSet(Comparator.comparingInt<DocumentSymbol> { it.span() }
            .thenComparingInt { -it.range.start.character }.thenComparingInt { it.range.end.character })
        this.root.children.forEach { child ->
            traverse(child, result) {
                val startOffset = positionEncoding.positionToOffset(document, it.range.start)
                val endOffset = positionEncoding.positionToOffset(document, it.range.end)
                // Both ends are inclusive, so a caret just after a symbol's last character still
                // matches it.
                startOffset <= offset && offset <= endOffset
            }
        }
        return result.firstOrNull()
    }

    /**
     * Depth-first: it adds the element's symbol when the predicate holds, then descends into the
     * children whether or not the parent matched, following only DocumentSymbolTreeElement
     * children.
     */
    private fun traverse(
        element: TreeElement,
        collection: MutableCollection<DocumentSymbol>,
        predicate: (DocumentSymbol) -> Boolean
    ) {
        if (element is DocumentSymbolTreeElement && predicate(element.symbol)) {
            collection.add(element.symbol)
        }
        if (element.children.isNotEmpty()) element.children.forEach { if (it is DocumentSymbolTreeElement) traverse(it, collection, predicate) }
    }

    companion object {
        private val cacheKey: String = ""

        private fun cacheKeyFor(uri: DocumentUri): CacheKey {
            return LanguageServerCacheManager.key(cacheKey, uri)
        }

        /**
         * Reads the cache only, without sending a request.
         */
        internal fun getCachedSymbols(configuration: LanguageServerConfiguration<*>, documentUri: DocumentUri): List<Either<SymbolInformation, DocumentSymbol>>? {
            return LanguageServerCacheManager.getCached(configuration, cacheKeyFor(documentUri)) as List<Either<SymbolInformation, DocumentSymbol>>?
        }

        /**
         * Must run off the UI thread, as the assertion checks. A null result becomes an empty
         * list.
         */
        internal suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, documentUri: DocumentUri): List<Either<SymbolInformation, DocumentSymbol>> {
            ThreadingAssertions.assertBackgroundThread()
            return LanguageServerCacheManager.getOrLoad<Any>(configuration, cacheKeyFor(documentUri)) {
                configuration.sendRequestAsync(SendDocumentSymbolsRequest(documentUri, configuration))
            } as List<Either<SymbolInformation, DocumentSymbol>>? ?: emptyList()
        }
    }
}
