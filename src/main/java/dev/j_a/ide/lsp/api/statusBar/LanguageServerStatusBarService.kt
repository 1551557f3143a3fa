package dev.j_a.ide.lsp.api.statusBar

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ConsoleWindowProvider
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/** The status of a project's language servers, and the way to their consoles. */
@Service(Service.Level.PROJECT)
class LanguageServerStatusBarService(private val project: Project) {
    /** Shows the console window with the server's tab selected. */
    fun showLanguageServerConsole(configuration: LanguageServerConfiguration<*>) {
        // The console window is looked up for this project; its tabs carry the server id under
        // ConsoleWindowProvider.key.
        val toolWindow = ConsoleWindowProvider.getConsoleWindow(project)
        // When no tab holds this server's id, the selection is left as it is and the window is
        // still shown.
        toolWindow.contentManager.contents
            .firstOrNull { ConsoleWindowProvider.key.get(it) == configuration.id.id }
            ?.let { toolWindow.contentManager.setSelectedContent(it) }
        toolWindow.show()
    }

    companion object {
        /**
         * The non-null assertion fails when the service is not registered for the project.
         */
        fun getInstance(project: Project): LanguageServerStatusBarService =
            project.getService(LanguageServerStatusBarService::class.java)!!
    }
}
