// Stand-in for the IntelliJ Platform tool windows: created from plugin.xml's toolWindow by its factory; showing
// one prints the titles of its tabs.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

/**
 * The platform's factory also offers init and shouldBeAvailable, which this stub lacks and so
 * never asks.
 */
interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow(val id: String, val project: Project) {
    val contentManager = ContentManager()
    var isVisible = false
        private set

    fun show() = show(null)
    fun show(runnable: Runnable?) {
        isVisible = true
        println("[tool window $id] " + contentManager.contents.joinToString(" | ") { it.displayName })
        runnable?.run()
    }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager(val project: Project) {
    private val windows = HashMap<String, ToolWindow>()

    fun getToolWindow(id: String?): ToolWindow? = synchronized(windows) {
        windows[id] ?: PluginXml.extensions("com.intellij.toolWindow").firstOrNull { it["id"] == id }?.let { declaration ->
            ToolWindow(id!!, project).also { window ->
                windows[id] = window
                (PluginXml.instantiate(declaration["factoryClass"]!!) as ToolWindowFactory).createToolWindowContent(project, window)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)!!
    }
}
