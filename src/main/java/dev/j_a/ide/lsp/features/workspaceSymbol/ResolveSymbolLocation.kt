package dev.j_a.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** Asks the server to resolve [symbol] and returns the resolved symbol's
 *  location, or null when the server returns no symbol. */
internal class ResolveSymbolLocation(private val symbol: WorkspaceSymbol) {

    suspend fun resolve(
        server: SuspendingLanguageServer<out LanguageServer>
    ): Either<Location, WorkspaceSymbolLocation>? =
        server.workspaceService.resolveWorkspaceSymbol(symbol)?.location
}
