package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import kotlinx.coroutines.CoroutineScope

// Runs the block against the instance's server, which is read only when the coroutine starts.
internal fun <T> withServerTask(
    block: suspend (SuspendingIdeLanguageServer) -> T,
    instance: LanguageServerInstance
): suspend CoroutineScope.() -> T = {
    block(instance.server)
}
