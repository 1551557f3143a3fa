package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SetTraceParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * Turns the futures of an lsp4j server proxy into suspending calls. A cancelled call cancels its future, which
 * makes lsp4j send `$/cancelRequest`.
 */
abstract class SuspendingServiceAdapter(private val target: Any) {
    /** Sends a request made by [request] for [payload] and waits for its result. */
    suspend fun <R> get(payload: Any?, request: (Any) -> CompletableFuture<R>): R = request(target).await()

    /** Sends a notification made by [notification] for [payload]. */
    suspend fun notify(payload: Any?, notification: (Any) -> Unit) = notification(target)
}

/** A language server whose requests suspend instead of returning futures. */
interface SuspendingLanguageServer<out T : LanguageServer?> {
    /** The lsp4j proxy, for requests of the server's own interface. */
    val delegate: T
    /**
     * Both services send through this adapter, so every request reaches the same delegate.
     */
    val textDocumentService: SuspendingTextDocumentService
    val workspaceService: SuspendingWorkspaceService

    /**
     * Per LSP, initialize is the first request and initialized the notification right after it.
     */
    suspend fun initialize(params: InitializeParams): InitializeResult
    suspend fun initialized(params: InitializedParams)
    /**
     * Per LSP, shutdown is answered before exit is sent; exit has no answer.
     */
    suspend fun shutdown(): Any?
    suspend fun exit()
    suspend fun cancelProgress(params: WorkDoneProgressCancelParams)
    suspend fun setTrace(params: SetTraceParams)
}

/** The lsp4j requests of a server as suspending calls, through [adapter]. */
open class SuspendingLanguageServerAdapter<T : LanguageServer>(final override val delegate: T) :
    SuspendingServiceAdapter(delegate), SuspendingLanguageServer<T> {
    /**
     * The services get this object as their adapter, so `get` and `notify` hand them [delegate].
     */
    override val textDocumentService = SuspendingTextDocumentService(this)
    override val workspaceService = SuspendingWorkspaceService(this)

    /**
     * The lambdas ignore the target they are given and call [delegate] directly; both are the same
     * object here.
     */
    override suspend fun initialize(params: InitializeParams): InitializeResult = get(params) { delegate.initialize(params) }
    override suspend fun initialized(params: InitializedParams) = notify(params) { delegate.initialized(params) }
    override suspend fun shutdown(): Any? = get(null) { delegate.shutdown() }
    override suspend fun exit() = notify(null) { delegate.exit() }
    override suspend fun cancelProgress(params: WorkDoneProgressCancelParams) = notify(params) { delegate.cancelProgress(params) }
    override suspend fun setTrace(params: SetTraceParams) = notify(params) { delegate.setTrace(params) }
}
