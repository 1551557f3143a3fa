package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a `workspace/didChangeConfiguration` notification carrying the given
 * settings to the server.
 */
internal class DidChangeConfigurationLambda(private val settings: Any?) {
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer?>) {
        server.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings))
    }
}
