/*
 * Keeps the project's language server tool window in step with server lifecycle events. Before a
 * server initializes, it adds a default tab for that server and waits for that to finish on the UI
 * thread. On start, restart, termination or crash, it later renames that server's tab. Each tab is
 * tied to a server id by the value stored under ConsoleWindowProvider.key on the tab's Content. If
 * the project has no tool window or no matching tab, the event is ignored.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope

/**
 * Mirrors server lifecycle transitions into the language server tool window display names.
 */
internal class ToolWindowServerListener : LanguageServerManagerListener {

    override fun beforeServerInitialized(
        descriptor: LanguageServerDescriptor<*>,
        id: String,
        scope: CoroutineScope,
        gson: Gson,
    ) {
        val toolWindow = ConsoleWindowProvider.findToolWindow(descriptor.project) ?: return
        // invokeAndWait blocks the calling thread until the tab has been added, so the server's
        // initialization continues only once its tab exists. ModalityState.any() lets this run
        // even while a modal dialog is open.
        ApplicationManager.getApplication().invokeAndWait(Runnable {
            initializeServerWindow(toolWindow, descriptor, id, scope, gson)
        }, ModalityState.any())
    }

    override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
        // configuration.id.id is the plain string id, the same form that the tab keys are compared
        // against.
        runInToolWindowEdt(configuration.project, configuration.id.id) { buildStartedTitle(configuration) }
    }

    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) {
        runInToolWindowEdt(configuration.project, configuration.id.id) { buildRestartedTitle(configuration) }
    }

    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>, id: String) {
        runInToolWindowEdt(descriptor.project, id) { buildTerminatedTitle(descriptor) }
    }

    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>, id: String) {
        runInToolWindowEdt(descriptor.project, id) { buildCrashedTitle(descriptor) }
    }

    /**
     * The tool window is looked up on the calling thread, but the rename is queued on the EDT
     * without waiting. The title lambda runs only after a matching tab has been found.
     */
    private fun runInToolWindowEdt(project: Project, id: String, title: () -> String) {
        val toolWindow = ConsoleWindowProvider.findToolWindow(project) ?: return
        runInEdt { applyDisplayName(this, toolWindow, id, title) }
    }

    private fun findContent(
        toolWindow: ToolWindow,
        id: String,
    ): Content? {
        // The first tab whose stored key equals id wins. The result is null when no tab matches,
        // for example when beforeServerInitialized returned early.
        for (content in toolWindow.contentManager.contents) {
            if (ConsoleWindowProvider.key.get(content) == id) return content
        }
        return null
    }

    companion object {
        private fun initializeServerWindow(
            toolWindow: ToolWindow,
            descriptor: LanguageServerDescriptor<*>,
            id: String,
            scope: CoroutineScope,
            gson: Gson,
        ) {
            LanguageServerToolWindowFactory.addServerTabWithOptions(
                toolWindow, descriptor, id, scope, gson, isDefault = true,
            )
        }

        private fun buildStartedTitle(configuration: LanguageServerConfiguration<*>): String =
            ConsoleWindowProvider.startedTitle(configuration.descriptor, configuration.serverProcessPid)

        /**
         * A restart shows the same title as a fresh start, built from the descriptor and the
         * current serverProcessPid.
         */
        private fun buildRestartedTitle(configuration: LanguageServerConfiguration<*>): String =
            ConsoleWindowProvider.startedTitle(configuration.descriptor, configuration.serverProcessPid)

        private fun buildTerminatedTitle(descriptor: LanguageServerDescriptor<*>): String =
            ConsoleWindowProvider.stoppedTitle(descriptor)

        private fun buildCrashedTitle(descriptor: LanguageServerDescriptor<*>): String =
            ConsoleWindowProvider.crashedTitle(descriptor)

        private fun applyDisplayName(
            listener: ToolWindowServerListener,
            toolWindow: ToolWindow,
            id: String,
            title: () -> String,
        ) {
            val content = listener.findContent(toolWindow, id) ?: return
            content.displayName = title()
        }
    }
}
