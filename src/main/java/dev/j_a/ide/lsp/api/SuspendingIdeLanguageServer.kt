package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

/** A running language server as the IDE talks to it. */
interface SuspendingIdeLanguageServer : SuspendingLanguageServer<LanguageServer> {
    /** Lives as long as the server runs. */
    val serverScope: CoroutineScope
    /**
     * This server itself; an override may return another server.
     */
    val languageServer: SuspendingLanguageServer<*> get() = this
}
