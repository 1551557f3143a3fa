/*
 * Adapts lsp4j's LanguageClient callbacks to the suspending IdeLanguageClientImpl. Request methods
 * become futures started in the server's scope, while notification methods are queued on an
 * unbounded channel that a single coroutine drains in order. Telemetry events bypass both paths
 * and call the client directly on the calling thread.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

/**
 * The lsp4j client of a server: hands each request and notification to the [client] in the server's [scope].
 * Requests answer with futures; notifications run one after the other in the order they came, without holding
 * up the reader of the server's messages.
 */
internal class LanguageClientAdapter(private val client: IdeLanguageClientImpl, private val scope: CoroutineScope) : LanguageClient {
    /**
     * With unlimited capacity, trySend never fails for lack of room, so a notification never waits
     * for space.
     */
    private val notifications = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // A single consumer coroutine gives the ordering: each notification finishes, including
        // its suspensions, before the next one starts. The loop ends when the scope is cancelled.
        scope.launch {
            for (notification in notifications) {
                // A notification that fails is printed and skipped so that later ones still run;
                // coroutine cancellation is rethrown so the loop stops with the scope.
                runCatching { notification() }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it else it.printStackTrace() }
            }
        }
    }

    private fun notify(block: suspend () -> Unit) {
        // Returns at once, so the thread that reads the server's messages does not wait for the
        // client's work.
        notifications.trySend(block)
    }

    /**
     * The future completes with the block's value or exception, and cancelling the future cancels
     * the block.
     */
    private fun <T> request(block: suspend () -> T): CompletableFuture<T> = scope.future { block() }

    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> = request { client.applyEdit(params) }
    /**
     * Methods with a Void reply answer null once the client call has returned.
     */
    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> = request { client.registerCapability(params); null }
    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> = request { client.unregisterCapability(params); null }
    /**
     * Unlike the other notifications, telemetry runs synchronously on the caller's thread and
     * skips the queue.
     */
    override fun telemetryEvent(obj: Any?) = client.telemetryEvent(obj)
    override fun publishDiagnostics(params: PublishDiagnosticsParams) = notify { client.publishDiagnostics(params) }
    override fun showMessage(params: MessageParams) = notify { client.showMessage(params) }
    override fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> = request { client.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult> = request { client.showDocument(params) }
    override fun logMessage(params: MessageParams) = notify { client.logMessage(params) }
    override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> = request { client.workspaceFolders() }
    override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any>> = request { client.configuration(params) }
    override fun notifyProgress(params: ProgressParams) = notify { client.notifyProgress(params) }
    override fun logTrace(params: LogTraceParams) = notify { client.logTrace(params) }
    /**
     * Refresh requests are answered only after the client has handled them.
     */
    override fun refreshSemanticTokens(): CompletableFuture<Void?> = request { client.refreshSemanticTokens(); null }
    override fun refreshCodeLenses(): CompletableFuture<Void?> = request { client.refreshCodeLenses(); null }
    override fun refreshInlayHints(): CompletableFuture<Void?> = request { client.refreshInlayHints(); null }
    override fun refreshInlineValues(): CompletableFuture<Void?> = request { client.refreshInlineValues(); null }
    override fun refreshDiagnostics(): CompletableFuture<Void?> = request { client.refreshDiagnostics(); null }

    /** The server may withdraw its request to create a progress with `$/cancelRequest`. */
    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> =
        request<Void?> { client.createProgress(params); null }.also { future ->
            future.whenComplete { _, error -> if (error is CancellationException) client.requestCancelled(params.token) }
        }
}
