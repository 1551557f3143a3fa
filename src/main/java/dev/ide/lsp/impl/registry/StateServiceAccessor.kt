package dev.ide.lsp.impl.registry

import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project

/**
 * Resolves the project-scoped [LanguageServerSupportStateService] and throws immediately
 * if it is absent.
 */
object StateServiceAccessor {

    /**
     * getService may return null; this turns that into an error, so callers never receive null.
     */
    fun getStateService(project: Project): LanguageServerSupportStateService =
        project.getService(LanguageServerSupportStateService::class.java)
            ?: throw serviceNotFoundError(project, LanguageServerSupportStateService::class.java)
}
