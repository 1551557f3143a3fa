package dev.ide.lsp.impl

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Has the open editors show again what the servers report. */
object EditorRefreshHandler {
    fun refresh(project: Project, configuration: LanguageServerConfiguration<*>?, uri: DocumentUri?) {
        // Restarts highlighting for the whole project whatever [configuration] and [uri] are; a
        // disposed project is skipped.
        if (!project.isDisposed) DaemonCodeAnalyzer.getInstance(project).restart()
    }
}
