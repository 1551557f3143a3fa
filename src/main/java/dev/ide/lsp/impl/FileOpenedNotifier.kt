/*
 * When a file is opened, waits for the project's support state to load and then hands the file to
 * each registered language server support.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import dev.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.ide.lsp.impl.registry.LanguageServerSupportStateService

internal class FileOpenedNotifier(
    private val project: Project,
    private val file: VirtualFile,
) {
    suspend fun notifyOpened() {
        // Awaited first, so no support is notified before the state has loaded.
        LanguageServerSupportStateService.getInstance(project).ensureLoaded()
        // Each support gets a new starter bound to this project and that support.
        DefaultLanguageServerSupportRegistry.instance.registered.forEach { support ->
            support.fileOpened(project, file, LanguageServerStarterImpl(project, support))
        }
    }
}
