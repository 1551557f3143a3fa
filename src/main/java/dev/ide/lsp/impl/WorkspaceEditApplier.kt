package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.WorkspaceEdit

class WorkspaceEditException(message: String) : Exception(message)

object WorkspaceEditApplier {
    fun apply(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {}
    fun applyEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) = apply(configuration, edit)
    fun handleError(project: Project?, e: WorkspaceEditException) {}
}
