/*
 * Holds a configuration, a suspending callback and a list of file renames, so the callback can
 * later be run against a language server by calling send().
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.services.LanguageServer

internal class SendRequestAction(
    private val configuration: LanguageServerConfiguration<*>,
    private val function: suspend (
        server: SuspendingLanguageServer<out LanguageServer>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileRename>
    ) -> Unit,
    private val files: List<FileRename>,
) {
    suspend fun send() {
        // Only the server argument comes from sendRequestAsync; the configuration and files passed
        // on are the values captured at construction.
        configuration.sendRequestAsync { server -> function(server, configuration, files) }
    }
}
