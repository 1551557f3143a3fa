package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

// Runs the request; if it fails, the partial result channel is closed before rethrowing
internal fun sendPartialResults(block: suspend (PartialResultParams) -> Unit, params: PartialResultParams, channel: Channel<*>): suspend CoroutineScope.() -> Unit = {
    try {
        block(params)
    } catch (cause: Throwable) {
        channel.close()

        throw cause
    }
}
