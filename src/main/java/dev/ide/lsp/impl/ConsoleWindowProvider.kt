package dev.ide.lsp.impl

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope

/** The tool window that holds a console tab for each language server. */
object ConsoleWindowProvider {
    const val TOOL_WINDOW_ID = "Language Servers"

    /** The id of the server whose console a tab holds. */
    val key = Key.create<String>("lsp.console.serverId")

    fun findToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)

    fun getConsoleWindow(project: Project): ToolWindow = findToolWindow(project)!!

    fun startedTitle(descriptor: LanguageServerDescriptor<*>, pid: Long?): String =
        LanguageServerMessageBundle.i18n("console.title.started", descriptor.name, pid?.toString() ?: "?")

    fun stoppedTitle(descriptor: LanguageServerDescriptor<*>): String =
        LanguageServerMessageBundle.i18n("console.title.stopped", descriptor.name)

    fun crashedTitle(descriptor: LanguageServerDescriptor<*>): String =
        LanguageServerMessageBundle.i18n("console.title.crashed", descriptor.name)
}

class LanguageServerToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}

    companion object {
        /** Adds the console tab of a server that is about to be initialized. */
        fun addServerTabWithOptions(
            toolWindow: ToolWindow,
            descriptor: LanguageServerDescriptor<*>,
            id: String,
            scope: CoroutineScope,
            gson: Gson,
            isDefault: Boolean,
        ) {
            val console = LspConsoleBuilder(toolWindow.project).getConsole()
            val content = ContentFactory.getInstance().createContent(console.component, descriptor.name, false)
            ConsoleWindowProvider.key.set(content, id)
            toolWindow.contentManager.addContent(content)
            if (isDefault) toolWindow.contentManager.setSelectedContent(content)
        }
    }
}
