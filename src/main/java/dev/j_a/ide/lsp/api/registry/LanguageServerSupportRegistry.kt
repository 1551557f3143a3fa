package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerSupport

/** The language server supports of the application. */
interface LanguageServerSupportRegistry {
    /**
     * Registers [support] unless it is registered already, then, with [prepare], tells it of the files already
     * open in [project], so that it starts their servers.
     */
    suspend fun registerAndPrepareIfNeeded(project: Project, support: LanguageServerSupport, prepare: Boolean)

    companion object {
        // The !! makes a missing service registration fail at once instead of handing callers a
        // null.
        fun getInstance(): LanguageServerSupportRegistry =
            ApplicationManager.getApplication().getService(LanguageServerSupportRegistry::class.java)!!
    }
}
