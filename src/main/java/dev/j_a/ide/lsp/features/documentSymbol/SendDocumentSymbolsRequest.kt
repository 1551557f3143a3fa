/*
 * Acts as a suspend function object run against a server. It sends textDocument/documentSymbol for
 * the document and returns the server's answer. That answer is a list whose entries are each
 * either a flat SymbolInformation or a hierarchical DocumentSymbol, or null.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** Asks the server for the symbols of the document [uri]. */
internal class SendDocumentSymbolsRequest(
    private val uri: DocumentUri,
    private val configuration: LanguageServerConfiguration<*>,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<Either<SymbolInformation, DocumentSymbol>>? {
    /**
     * The identifier comes from the server-side URI, so the server sees its own mapping of the
     * document.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Either<SymbolInformation, DocumentSymbol>>? =
        server.textDocumentService.documentSymbol(DocumentSymbolParams(DocumentUris.asIdentifier(uri)))
}
