/*
 * Runs a request by passing the payload to get on the host's server, cast to
 * SuspendingServiceAdapter. Whatever get returns is returned from run.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceAdapter

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.services.LanguageServer

internal class ServerGetRequestAdapter(
    private val host: LanguageServerHost,
    private val payload: Any,
    private val action: (Any) -> Any?,
) {
    suspend fun run(): Any? {
        @Suppress("CAST_NEVER_SUCCEEDS")
        val server = host.server as SuspendingServiceAdapter
        // The callback casts the server it receives to LanguageServer, but the action is called
        // with host.server.delegate instead.
        return server.get(payload) { languageServer ->
            requestWithServerDelegate(action, host, languageServer as LanguageServer)
        }
    }

    /**
     * The action's result is cast to CompletableFuture, so a result of any other type throws
     * ClassCastException here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun requestWithServerDelegate(
        action: (Any) -> Any?,
        host: LanguageServerHost,
        server: LanguageServer,
    ): CompletableFuture<*> = action(host.server.delegate) as CompletableFuture<*>
}
