/*
 * Builds a coroutine block that, when run in a scope, calls startServers with the given holders.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

internal fun LanguageServerManagerImpl.startServersTask(servers: List<ServerHolder<LanguageServer>>): suspend CoroutineScope.() -> Unit = {
    startServers(servers)
}
