package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** The id of a running language server, unique among all projects. */
@JvmInline
value class LanguageServerConfigurationId(val id: String) {
    /**
     * Searches only [project]; LanguageServerManager.findServerConfigurationAnyProject searches
     * all open projects.
     */
    fun find(project: Project): LanguageServerConfiguration<*>? =
        LanguageServerManager.getInstance(project).findServerConfiguration(this)
}

/** A language server that was started and initialized for a project. */
interface LanguageServerConfiguration<T : LanguageServer> : UserDataHolderEx, DocumentUriProvider {
    val id: LanguageServerConfigurationId
    val project: Project
    val descriptor: LanguageServerDescriptor<*>
    /**
     * Positions exchanged with this server count characters in this encoding.
     */
    val positionEncoding: PositionEncoding
    val server: SuspendingIdeLanguageServer

    /** The client of this server, which knows the documents opened on it. */
    val client: IdeLanguageClient
    val serverCapabilities: ServerCapabilitiesStore
    val logger: Logger
    val initializeParameters: InitializeParams
    /**
     * Null when the server's initialize result named none; LSP makes it optional.
     */
    val serverInfo: ServerInfo?

    /** Disposed when the server stops. */
    val disposable: Disposable
    /**
     * Null when no process id is known.
     */
    val serverProcessPid: Long?

    /** Counts the refreshes the server asked for; cached results of an older count are stale. */
    val modificationCount: Long

    /**
     * The server's form of the file's URI, which can differ from the IDE's.
     */
    fun uriToServer(file: VirtualFile): String = uriFromClient(file).serverUri

    /**
     * Null when no IDE file has the URI.
     */
    fun findFile(uri: DocumentUri): VirtualFile?

    /**
     * Whether the server offers [serverFeature] for [owner] (any file when null) and the client declared [clientFeature].
     */
    fun isSupported(owner: VirtualFile?, serverFeature: ServerFeature<*>, clientFeature: ClientFeature?): Boolean

    /**
     * Null when the feature is unsupported or has no value.
     */
    fun <V> getValueIfSupported(owner: VirtualFile?, serverFeature: ServerFeature<V>, clientFeature: ClientFeature?): V?

    suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<out LanguageServer>) -> R): R

    /** Sends a notification without waiting for it. */
    fun sendRequest(request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> Unit)

    /**
     * Unlike [sendRequestAsync], may yield null instead of a result.
     */
    suspend fun <R> sendRequest(
        project: Project,
        request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R,
    ): R?

    suspend fun <R> withServer(block: suspend (SuspendingIdeLanguageServer) -> R): R

    /**
     * Makes every cached result stale, since LanguageServerCacheManager stamps its entries with
     * [modificationCount].
     */
    fun incrementModificationCounter()
}
