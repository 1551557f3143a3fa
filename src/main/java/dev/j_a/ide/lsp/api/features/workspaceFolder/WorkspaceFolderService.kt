package dev.j_a.ide.lsp.api.features.workspaceFolder

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import org.eclipse.lsp4j.WorkspaceFolder

/** Keeps the workspace folders of the project's servers up to date. */
interface WorkspaceFolderService {
    /**
     * The folders come back as a set, so a folder appears at most once.
     */
    fun getWorkspaceFolders(serverConfiguration: LanguageServerConfiguration<*>): Set<WorkspaceFolder>

    /** Sends the server the folders that were added and removed since it last heard of them. */
    fun updateServerWorkspaceFoldersAsync(id: LanguageServerConfigurationId)

    companion object {
        // The !! makes a missing service registration fail right here instead of at a later call.
        fun getInstance(project: Project): WorkspaceFolderService = project.getService(WorkspaceFolderService::class.java)!!
    }
}

/** Hears that a server's workspace folders changed. */
interface WorkspaceFolderListener {
    fun afterWorkspaceFoldersChanged(workspaceFolders: Set<WorkspaceFolder>)

    companion object {
        // @JvmField makes TOPIC a static field, so Java code reaches it without going through
        // Companion.
        @JvmField
        val TOPIC = Topic.create("language server workspace folders", WorkspaceFolderListener::class.java)
    }
}
