/*
 * Calls the suspending action once with the host's server and suspends until it completes.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class ServerInvocationCoroutine(
    private val action: suspend (SuspendingIdeLanguageServer) -> Unit,
    private val host: LanguageServerHost,
) {
    suspend fun run() {
        action(host.server)
    }
}
