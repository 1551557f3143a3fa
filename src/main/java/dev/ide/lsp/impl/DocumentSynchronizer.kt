package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.DidOpenSync
import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.api.LanguageServerManager

object DocumentSynchronizer {
    /** Brings each server that has the file open but missed a change of its document up to date, after a command. */
    @JvmStatic
    fun synchronize(project: Project, file: VirtualFile) {
        // Every server of the project is checked, not only those for this file.
        for (configuration in LanguageServerManager.getInstance(project).serverConfigurations()) {
            // Outdated servers are brought up to date through DidOpenSync; up-to-date ones get
            // nothing.
            if (TextSync.isOutdated(configuration, file)) configuration.sendRequest { DidOpenSync(configuration, file)(it) }
        }
    }
}
