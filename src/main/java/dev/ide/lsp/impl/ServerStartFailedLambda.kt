package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope

// Publishes the failed start on the project's message bus.
internal fun serverStartFailedTask(
    manager: LanguageServerManagerImpl,
    descriptor: LanguageServerDescriptor<*>,
    attempt: Int,
    error: Throwable
): suspend CoroutineScope.() -> Unit = {
    manager.project.messageBus
        .syncPublisher(LanguageServerManagerListener.TOPIC)
        .serverStartFailed(descriptor, attempt, error)
}
