// Stand-in for the IntelliJ Platform commands: a command runs on the EDT and tells CommandListener.TOPIC when it
// starts and finishes.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommandEvent(val project: Project?, val commandName: String?, val document: Document?)

interface CommandListener {
    fun commandStarted(event: CommandEvent) {}
    fun commandFinished(event: CommandEvent) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("command events", CommandListener::class.java)
    }
}

class CommandProcessor {
    fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?, document: Document? = null) {
        val app = ApplicationManager.getApplication()
        // Off the EDT this call blocks in invokeAndWait, where the platform asserts that it is
        // already on the EDT.
        if (!app.isDispatchThread) return app.invokeAndWait { executeCommand(project, runnable, name, groupId, document) }
        val event = CommandEvent(project, name, document)
        val publisher = app.messageBus.syncPublisher(CommandListener.TOPIC)
        publisher.commandStarted(event)
        try {
            runnable.run()
        } finally {
            publisher.commandFinished(event)
        }
    }

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance() = instance
    }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = withContext(Dispatchers.EDT) {
    var result: Result<T>? = null
    CommandProcessor.getInstance().executeCommand(project, { result = runCatching(action) }, commandName, null)
    result!!.getOrThrow()
}

object WriteCommandAction {
    /**
     * No write lock is taken; the runnable only runs as a command on the EDT.
     */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) =
        CommandProcessor.getInstance().executeCommand(project, runnable, null, null)

    @JvmStatic
    fun runWriteCommandAction(project: Project?, name: String?, groupId: String?, runnable: Runnable) =
        CommandProcessor.getInstance().executeCommand(project, runnable, name, groupId)
}
