/*
 * Manages the Language Servers tool window and its console tabs, one per server.
 * ConsoleWindowProvider finds the window and builds tab titles. addServerTabWithOptions creates a
 * console and subscribes it on the project message bus to the log messages and traces of one
 * server descriptor for as long as the given scope lives. It then drops earlier tabs tagged with
 * the same server id and adds the new tab, tagging it with that id through a user data key.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** The tool window that holds a console tab for each language server. */
object ConsoleWindowProvider {
    /**
     * Lookups go by this string, so it must equal the id the tool window is registered under.
     */
    const val TOOL_WINDOW_ID = "Language Servers"

    /** The id of the server whose console a tab holds. */
    val key = Key.create<String>("lsp.console.serverId")

    fun findToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)

    /**
     * Asserts that the window exists; findToolWindow is the variant that tolerates a missing
     * window.
     */
    fun getConsoleWindow(project: Project): ToolWindow = findToolWindow(project)!!

    /**
     * An unknown process id shows as a question mark.
     */
    fun startedTitle(descriptor: LanguageServerDescriptor<*>, pid: Long?): String =
        LanguageServerMessageBundle.i18n("console.title.started", descriptor.name, pid?.toString() ?: "?")

    fun stoppedTitle(descriptor: LanguageServerDescriptor<*>): String =
        LanguageServerMessageBundle.i18n("console.title.stopped", descriptor.name)

    fun crashedTitle(descriptor: LanguageServerDescriptor<*>): String =
        LanguageServerMessageBundle.i18n("console.title.crashed", descriptor.name)
}

class LanguageServerToolWindowFactory : ToolWindowFactory {
    /**
     * Creates no content up front; tabs appear only through addServerTabWithOptions.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}

    companion object {
        /**
         * Adds the console tab of a server that is about to be initialized, in place of the tab of its previous run.
         * The tab prints the log messages and traces of this server, not of the project's others, while its [scope] lives.
         */
        fun addServerTabWithOptions(
            toolWindow: ToolWindow,
            descriptor: LanguageServerDescriptor<*>,
            id: String,
            scope: CoroutineScope,
            gson: Gson,
            isDefault: Boolean,
        ) {
            val console = LspConsoleBuilder(toolWindow.project).getConsole()
            val serverDescriptor = descriptor
            // The bus connection is tied to scope, so this listener stops printing once that scope
            // ends.
            toolWindow.project.messageBus.connect(scope).subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
                override fun logMessage(descriptor: LanguageServerDescriptor<*>, params: MessageParams) {
                    // The bus carries every server's messages, and the identity check keeps only
                    // this descriptor's. Error messages print as error output; every other type
                    // prints as normal output.
                    if (descriptor === serverDescriptor) console.print(
                        "[${params.type}] ${params.message}\n",
                        if (params.type == MessageType.Error) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.NORMAL_OUTPUT,
                    )
                }

                override fun logTraceMessage(descriptor: LanguageServerDescriptor<*>, params: LogTraceParams) {
                    // The verbose part, when present, prints on its own line after the message.
                    if (descriptor === serverDescriptor) console.print("[Trace] ${params.message}\n" + params.verbose?.let { it + "\n" }.orEmpty(), ConsoleViewContentType.LOG_DEBUG_OUTPUT)
                }
            })
            // Removing every tab with the same id first keeps a single tab per server id across
            // restarts, and the removed content is disposed.
            toolWindow.contentManager.contents.filter { ConsoleWindowProvider.key.get(it) == id }
                .forEach { toolWindow.contentManager.removeContent(it, true) }
            val content = ContentFactory.getInstance().createContent(console.component, descriptor.name, false)
            ConsoleWindowProvider.key.set(content, id)
            toolWindow.contentManager.addContent(content)
            // Only the default server's tab is brought to the front; other tabs are added without
            // changing the selection.
            if (isDefault) toolWindow.contentManager.setSelectedContent(content)
        }
    }
}
