/*
 * Represents one running language server and implements the configuration, host and handle
 * interfaces on top of it. It holds the process, the client and the suspending server;
 * capabilities come from the client's store, and the position encoding comes from the initialize
 * answer. Requests either run in the caller's coroutine or are launched in the server's scope.
 * initialized has to run after initialize returns and before anything relies on capabilities,
 * serverInfo or positionEncoding. At construction it launches DisposeOnCancelAction with its
 * disposable in the server scope.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** A started language server: its process, its client, and once initialized, its capabilities. */
internal class LanguageServerInstance(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<*>,
    override val id: LanguageServerConfigurationId,
    val process: Process,
    override val client: IdeLanguageClientImpl,
    private val clientCapabilities: ClientCapabilities,
    override val server: SuspendingIdeLanguageServer,
    override val initializeParameters: InitializeParams,
    val startCount: Int,
    val gson: Gson,
    uriProvider: DocumentUriProvider,
) : UserDataHolderBase(), LanguageServerConfiguration<LanguageServer>, LanguageServerHost, ServerHolder<LanguageServer>,
    ServerHandle<LanguageServer>, LanguageServerHandle, DocumentUriProvider by uriProvider {

    /**
     * Backs modificationCount, which caches such as the semantic tokens cache compare to decide
     * whether stored results still hold.
     */
    private val modifications = AtomicLong()

    /**
     * Volatile so that a write is visible to other threads without locking.
     */
    @Volatile
    var stopping = false

    @Volatile
    override var serverInfo: ServerInfo? = null
        private set

    /**
     * Stays UTF-16 until initialized stores the server's choice, so offsets computed before then
     * use UTF-16.
     */
    @Volatile
    override var positionEncoding: PositionEncoding = PositionEncoding.UTF16
        private set

    override val disposable: Disposable = Disposer.newDisposable()
    override val logger: Logger get() = descriptor.serverSupport.logger
    /**
     * Process.pid can throw UnsupportedOperationException, and runCatching turns that failure into
     * a null pid.
     */
    override val serverProcessPid: Long? = runCatching { process.pid() }.getOrNull()
    override val modificationCount: Long get() = modifications.get()
    /**
     * Exposes the client's store as the implementation type, whose writable capabilities
     * initialized sets.
     */
    override val serverCapabilities get() = client.getCapabilitiesStore() as ServerCapabilitiesStoreImpl
    override val serverScope: CoroutineScope get() = server.serverScope
    override val channels = ConcurrentHashMap<Either<String, Int>, ChannelHolder<*>>()

    init {
        // Launched once per instance, in the server's scope, and given the disposable created
        // above.
        serverScope.launch { DisposeOnCancelAction(AtomicReference(disposable)).run() }
    }

    override fun get(): SuspendingLanguageServer<LanguageServer> = server

    override suspend fun initialize(params: InitializeParams): InitializeResult = server.initialize(params)

    /** Takes in what the server answered to `initialize` and tells it that the client is ready. */
    suspend fun initialized(result: InitializeResult) {
        // Capabilities, server info and encoding are all stored before the server is told the
        // client is ready.
        serverCapabilities.capabilities = result.capabilities
        serverInfo = result.serverInfo
        positionEncoding = PositionEncoding.fromKind(result.capabilities?.positionEncoding)
        server.initialized(InitializedParams())
    }

    /**
     * Resolves the client-side form of the URI through the virtual file system; the result is null
     * when no such file is known.
     */
    override fun findFile(uri: DocumentUri): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(uri.clientUri)

    override fun isSupported(owner: VirtualFile?, serverFeature: ServerFeature<*>, clientFeature: ClientFeature?): Boolean =
        getValueIfSupported(owner, serverFeature, clientFeature) != null

    override fun <V> getValueIfSupported(owner: VirtualFile?, serverFeature: ServerFeature<V>, clientFeature: ClientFeature?): V? {
        // Three gates in order: the descriptor must accept the file (skipped when owner is null),
        // the client must declare the feature (skipped when it is null), and the server's
        // capabilities must give a non-null value, which is returned.
        if (owner != null && !descriptor.isSupported(owner)) return null
        if (clientFeature != null && !clientCapabilities.contains(clientFeature)) return null
        return serverCapabilities.find(owner, serverFeature)
    }

    /**
     * Runs in the caller's coroutine, so errors and cancellation reach the caller directly.
     */
    override suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<out LanguageServer>) -> R): R = request(server)

    /** Runs at once up to the first suspension, so that notifications go out in the order they were sent. */
    override fun sendRequest(request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> Unit) {
        // UNDISPATCHED runs the block on the calling thread until its first suspension, so
        // consecutive calls begin sending in call order. Failures surface in serverScope rather
        // than at the caller.
        serverScope.launch(start = CoroutineStart.UNDISPATCHED) { server.request(server) }
    }

    /**
     * Runs the request in the caller's coroutine and returns its result.
     */
    override suspend fun <R> sendRequest(
        project: Project,
        request: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R,
    ): R? = server.request(server)

    /**
     * coroutineScope gives the task a child scope whose children must finish before this returns;
     * a failure in one cancels the rest and is rethrown.
     */
    override suspend fun <R> withServer(block: suspend (SuspendingIdeLanguageServer) -> R): R =
        coroutineScope { withServerTask(block, this@LanguageServerInstance)(this) }

    /**
     * Each call raises the count by one, so the next cached-result check treats earlier results as
     * outdated.
     */
    override fun incrementModificationCounter() {
        modifications.incrementAndGet()
    }

    /**
     * Shows the descriptor name followed by the configuration id in parentheses.
     */
    override fun toString() = "${descriptor.name} ($id)"
}
