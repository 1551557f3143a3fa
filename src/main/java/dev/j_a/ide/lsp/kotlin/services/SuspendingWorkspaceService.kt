/*
 * Wraps every workspace request and notification of an lsp4j server in a suspending function, the
 * same way as the text document service. Each lambda fetches the WorkspaceService from the
 * adapter's target and calls the lsp4j method of the same name. Requests await their futures
 * through adapter.get, and notifications go through adapter.notify.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.WorkspaceService

/** The `workspace/...` requests of a server as suspending calls. */
class SuspendingWorkspaceService(private val adapter: SuspendingServiceAdapter) {
    /**
     * The cast assumes the adapter's target is an lsp4j LanguageServer proxy and throws
     * ClassCastException for anything else.
     */
    private fun service(server: Any): WorkspaceService = (server as LanguageServer).workspaceService

    /**
     * Servers may answer with SymbolInformation entries, which always have a full location (left),
     * or with WorkspaceSymbols whose location can lack a range (right).
     */
    suspend fun symbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>> = adapter.get(params) { service(it).symbol(params) }
    /**
     * Asks the server to fill in a WorkspaceSymbol it returned earlier, typically its range. The
     * result may be null.
     */
    suspend fun resolveWorkspaceSymbol(params: WorkspaceSymbol): WorkspaceSymbol? = adapter.get(params) { service(it).resolveWorkspaceSymbol(params) }
    suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport = adapter.get(params) { service(it).diagnostic(params) }
    /**
     * The will* requests run before the file operation and may return an edit for the client to
     * apply, for example updating references to a renamed file.
     */
    suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit? = adapter.get(params) { service(it).willCreateFiles(params) }
    suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit? = adapter.get(params) { service(it).willDeleteFiles(params) }
    suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit? = adapter.get(params) { service(it).willRenameFiles(params) }
    /**
     * The command's result has no fixed type, so it is returned as Any?.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = adapter.get(params) { service(it).executeCommand(params) }
    /**
     * The did* notifications report file operations that have already happened.
     */
    suspend fun didCreateFiles(params: CreateFilesParams) = adapter.notify(params) { service(it).didCreateFiles(params) }
    suspend fun didDeleteFiles(params: DeleteFilesParams) = adapter.notify(params) { service(it).didDeleteFiles(params) }
    suspend fun didRenameFiles(params: RenameFilesParams) = adapter.notify(params) { service(it).didRenameFiles(params) }
    suspend fun didChangeConfiguration(params: DidChangeConfigurationParams) = adapter.notify(params) { service(it).didChangeConfiguration(params) }
    suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = adapter.notify(params) { service(it).didChangeWatchedFiles(params) }
    suspend fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) = adapter.notify(params) { service(it).didChangeWorkspaceFolders(params) }
}
