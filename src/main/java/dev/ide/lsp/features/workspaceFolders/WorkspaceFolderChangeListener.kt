package dev.ide.lsp.features.workspaceFolders

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.features.workspaceFolder.WorkspaceFolderService
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/**
 * When the project roots change, updates the workspace folders of those servers whose descriptors
 * depend on content roots and which support `workspace/didChangeWorkspaceFolders`.
 */
class WorkspaceFolderChangeListener(val project: Project) : ModuleRootListener {

    override fun rootsChanged(event: ModuleRootEvent) {
        if (event.isCausedByFileTypesChange) return

        val workspaceFolderService = WorkspaceFolderService.getInstance(project)
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations(this::supportsWorkspaceFolderChanges)

        for (configuration in configurations) {
            workspaceFolderService.updateServerWorkspaceFoldersAsync(configuration.id)
        }
    }

    private fun supportsWorkspaceFolderChanges(
        configuration: LanguageServerConfiguration<*>,
    ): Boolean {
        // Early exit when the server opts out of content-root sensitive workspace folders.
        if (!configuration.descriptor.workspaceFolders.dependsOnContentRoots) return false
        return configuration.isSupported(null, ServerFeatures.Workspace.didChangeWorkspaceFolders, null)
    }
}
