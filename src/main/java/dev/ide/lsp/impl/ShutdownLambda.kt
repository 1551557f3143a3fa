package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

/**
 * Sends `shutdown` to the [SuspendingLanguageServer] held by [serverHolder] and
 * returns the server's response.
 */
internal suspend fun shutdownLambda(serverHolder: ServerHolder<*>): Any? {
    return serverHolder.get().shutdown()
}
