/*
 * Sends a notification by passing the payload to notify on the host's server, cast to
 * SuspendingServiceAdapter. Nothing is returned from run.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceAdapter

import org.eclipse.lsp4j.services.LanguageServer

internal class ServerNotifyCoroutine(
    private val host: LanguageServerHost,
    private val payload: Any,
    private val action: (Any) -> Any?,
) {
    suspend fun run() {
        @Suppress("CAST_NEVER_SUCCEEDS")
        val server = host.server as SuspendingServiceAdapter
        // The callback's own server argument is cast but unused.
        server.notify(payload) { languageServer ->
            callWithServerDelegate(action, host, languageServer as LanguageServer)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun callWithServerDelegate(
        action: (Any) -> Any?,
        host: LanguageServerHost,
        server: LanguageServer,
    ) {
        // The action gets the host server's delegate, and its return value is discarded, so the
        // callback yields Unit.
        action(host.server.delegate)
    }
}
