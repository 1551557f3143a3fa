/*
 * Fetches completion documentation on demand. An instance wraps one symbol, and invoking it as a
 * suspending function resolves that symbol's completion item and returns its documentation. The
 * result is either plain text or markup content, or null when the resolved item has none.
 */
package dev.ide.lsp.features.completion

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentationResolver(private val symbol: LanguageServerDocumentationSymbol) :
    suspend (SuspendingLanguageServer<out LanguageServer>) -> Either<String, MarkupContent>? {

    // The passed server is ignored; the item is resolved through the symbol's own server.
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): Either<String, MarkupContent>? =
        symbol.configuration.server.textDocumentService
            .resolveCompletionItem(symbol.completionItem)
            .documentation
}
