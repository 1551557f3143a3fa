package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import kotlinx.coroutines.CoroutineScope

// Notifies the listener; a start count above one means the server was restarted.
internal fun serverStartedTask(
    startCount: Int,
    listener: LanguageServerManagerListener,
    instance: LanguageServerInstance
): suspend CoroutineScope.() -> Unit = {
    if (startCount > 1) {
        listener.serverRestarted(instance)
    } else {
        listener.serverStarted(instance)
    }
}
