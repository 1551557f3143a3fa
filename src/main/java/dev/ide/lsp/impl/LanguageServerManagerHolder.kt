package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerManager

/**
 * Looks up the project's language server manager as its implementation type.
 */
internal object LanguageServerManagerHolder {

    /**
     * Throws ClassCastException if the registered manager is not LanguageServerManagerImpl.
     */
    fun getInstance(project: Project): LanguageServerManagerImpl =
        LanguageServerManager.getInstance(project) as LanguageServerManagerImpl
}
