/*
 * Wraps the suspend load of document symbols for an element's configuration and a URI as a
 * callable object.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class LoadDocumentSymbolsLambda(private val element: LanguageServerFileStructureTreeElement, private val uri: DocumentUri) {
    @Suppress("RedundantNullableReturnType")
    suspend operator fun invoke(): List<Either<SymbolInformation, DocumentSymbol>>? {
        // Delegates to loadDocumentSymbols, so the cache and the background-thread check both
        // apply.
        return LanguageServerStructureViewModel.loadDocumentSymbols(element.configuration, uri)
    }
}
