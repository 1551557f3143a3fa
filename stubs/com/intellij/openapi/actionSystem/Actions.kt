// Stand-in for the IntelliJ Platform actions: actions from plugin.xml, their events and presentations.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
    var isEnabled = true
    var isVisible = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) { isEnabled = value; isVisible = value }
}

fun interface DataContext {
    fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(context: DataContext): T? = context.getData(name) as T?

    companion object {
        @JvmStatic
        fun <T> create(name: String) = DataKey<T>(name)
    }
}

object CommonDataKeys {
    @JvmField val PROJECT = DataKey.create<Project>("project")
    @JvmField val EDITOR = DataKey.create<com.intellij.openapi.editor.Editor>("editor")
    @JvmField val PSI_FILE = DataKey.create<com.intellij.psi.PsiFile>("psi.File")
    @JvmField val PSI_ELEMENT = DataKey.create<com.intellij.psi.PsiElement>("psi.Element")
    @JvmField val VIRTUAL_FILE = DataKey.create<com.intellij.openapi.vfs.VirtualFile>("virtualFile")
}

class AnActionEvent(val dataContext: DataContext, val place: String = "") {
    val presentation = Presentation()
    val project: Project? get() = getData(CommonDataKeys.PROJECT)
    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

abstract class AnAction {
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
}

class ActionManager {
    private val actions = HashMap<String, AnAction>()

    fun getAction(id: String): AnAction? = synchronized(actions) {
        actions[id] ?: PluginXml.actions.firstOrNull { it["id"] == id }?.let { declaration ->
            (PluginXml.instantiate(declaration["class"]!!) as AnAction).also { actions[id] = it }
        }
    }

    /** Updates the action for [context] and runs it when it is enabled, as a click on it would. */
    fun tryToExecute(id: String, context: DataContext): Boolean {
        // Runs synchronously on the calling thread and returns whether the action ran, where the
        // platform's tryToExecute returns an ActionCallback.
        val action = getAction(id) ?: return false
        val event = AnActionEvent(context)
        action.update(event)
        if (!event.presentation.isEnabledAndVisible) return false
        action.actionPerformed(event)
        return true
    }

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
