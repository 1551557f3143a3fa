/*
 * Holds a server configuration and document URI so that run can later load that document's symbols
 * into the structure view model.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel

internal class LoadDocumentSymbolsAction(
    private val configuration: LanguageServerConfiguration<*>,
    private val uri: DocumentUri,
) {
    suspend fun run() {
        LanguageServerStructureViewModel.loadDocumentSymbols(configuration, uri)
    }
}
