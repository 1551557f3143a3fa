/*
 * Packages one workspace/symbol query as a suspendable function object that callers can invoke.
 * The result is either a SymbolInformation list or a WorkspaceSymbol list, depending on what the
 * server answers.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Requests the workspace symbols matching [queryString] from the server of [configuration].
 */
class WorkspaceSymbolRequest(
  private val configuration: LanguageServerConfiguration<*>,
  private val queryString: String,
) : suspend () -> Either<List<SymbolInformation>, List<WorkspaceSymbol>> {
  /**
   * Each invoke builds fresh WorkspaceSymbolParams from the stored query string, so the object can
   * be invoked again.
   */
  override suspend fun invoke(): Either<List<SymbolInformation>, List<WorkspaceSymbol>> =
    configuration.server.workspaceService.symbol(WorkspaceSymbolParams(queryString))
}
