package dev.j_a.ide.lsp.features.workspaceSymbol

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol

/** Resolves the server-side `Range` of [symbol] through the [item]'s
 *  `doResolveServerLocation`. */
internal class ServerRangeResolverAlt(
    private val item: LanguageServerNavigationItem,
    private val symbol: WorkspaceSymbol,
) {

    suspend fun resolve(): Range? = item.doResolveServerLocation(symbol)
}
