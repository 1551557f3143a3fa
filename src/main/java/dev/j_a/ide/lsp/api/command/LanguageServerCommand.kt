package dev.j_a.ide.lsp.api.command

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.ExecuteCommandParams

/** Runs the commands of a language server. */
object LanguageServerCommand {
    /** Has the server run the command with `workspace/executeCommand`; its edits come back as `workspace/applyEdit`. */
    suspend fun executeCommand(configuration: LanguageServerConfiguration<*>, params: ExecuteCommandParams): Any? =
        configuration.sendRequestAsync { it.workspaceService.executeCommand(params) }
}
