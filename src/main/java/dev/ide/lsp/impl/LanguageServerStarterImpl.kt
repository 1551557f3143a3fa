/*
 * Routes a support's start requests, and files opened in editors, into the project's language
 * server handling.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerStarter
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import kotlinx.coroutines.launch

/** Starts the servers the [support] asks for in the project. */
internal class LanguageServerStarterImpl(private val project: Project, private val support: LanguageServerSupport) : LanguageServerStarter {
    /**
     * Delegates to the project's manager, looked up on each call.
     */
    override fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) =
        LanguageServerManagerHolder.getInstance(project).ensureServerStarted(descriptor)
}

/** Tells the supports of each file opened in an editor. */
internal class FileOpenedListener(private val project: Project) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        // Notifying runs as a coroutine in the project scope, so the editor event returns without
        // waiting for it.
        LifecycleService.projectScope(project).launch { FileOpenedNotifier(project, file).notifyOpened() }
    }
}
