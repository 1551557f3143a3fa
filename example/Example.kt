// The example: plays the host's part (IntelliJ, here its stand-in) and the plugin author's part. It opens a project
// folder, registers a support whose descriptor starts the given server for files of the given extensions, opens a
// file in an editor, waits for the server and runs a job, printing what happens.
package example

import com.google.gson.Gson
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerStarter
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

private val LANGUAGE_IDS = mapOf("ts" to "typescript", "js" to "javascript", "h" to "c", "hpp" to "cpp", "cc" to "cpp")

class ExampleDescriptor(project: Project, support: ExampleSupport) : LanguageServerDescriptor<LanguageServer>(project, support) {
    private val command = support.command
    override val name: String = File(command.first()).name
    override fun isSupported(file: VirtualFile) = file.extension in (serverSupport as ExampleSupport).extensions
    override fun createCommandLine() = command
    override fun getLanguageId(file: VirtualFile) = LANGUAGE_IDS[file.extension] ?: super.getLanguageId(file)
}

class ExampleSupport(val command: List<String>, val extensions: Set<String>) : LanguageServerSupport() {
    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter) {
        if (file.extension in extensions) serverStarter.ensureServerStarted(ExampleDescriptor(project, this))
    }
}

/** Prints what the project's servers do and queues the events a job waits for. */
class Events : LanguageServerManagerListener, LanguageServerLogMessageListener, LanguageServerPushDiagnosticsListener {
    val queue = LinkedBlockingQueue<String>()

    private fun event(name: String, text: String) {
        println("[$name] $text")
        queue.add(name)
    }

    override fun beforeServerInitialized(descriptor: LanguageServerDescriptor<*>, id: String, scope: CoroutineScope, gson: Gson) =
        event("beforeServerInitialized", id)
    override fun serverStarted(configuration: LanguageServerConfiguration<*>) = event("serverStarted", describe(configuration))
    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = event("serverRestarted", describe(configuration))
    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>, id: String) = event("serverTerminated", id)
    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>, id: String) = event("serverCrashed", id)
    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) =
        event("serverStartFailed", "${descriptor.name} attempt $attempt: $error")
    override fun logMessage(params: MessageParams) = println("[log ${params.type}] ${params.message.trim()}")
    override fun logTraceMessage(params: LogTraceParams) = println("[trace] ${params.message}")

    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        println("[diagnostics] ${params.uri}: " + params.diagnostics.joinToString("; ") {
            "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity} ${it.message}"
        })
        queue.add("diagnostics")
    }

    private fun describe(configuration: LanguageServerConfiguration<*>) = configuration.serverInfo.let {
        "${configuration.descriptor.name}: ${it?.name} ${it?.version.orEmpty()} (pid ${configuration.serverProcessPid}, " +
            "position encoding ${configuration.positionEncoding.kind})"
    }

    fun await(name: String) {
        while (true) {
            val next = queue.poll(60, TimeUnit.SECONDS) ?: error("timed out waiting for $name")
            if (next == name) return
            if (next == "serverStartFailed" || next == "serverCrashed") error("server failed while waiting for $name")
        }
    }
}

/** Edits, saves, renames, moves, creates or deletes a file as the IDE user would, in a command. */
fun fileJob(project: Project, file: VirtualFile, job: String, jobArgs: List<String>) {
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    WriteCommandAction.runWriteCommandAction(project, job, null) {
        when (job) {
            "edit" -> {
                val (line, column) = jobArgs[0].split(':').map { it.toInt() - 1 }
                document.insertString(document.getLineStartOffset(line) + column, jobArgs[1])
            }
            "save" -> FileDocumentManager.getInstance().saveDocument(document)
            "rename" -> file.rename(null, jobArgs[0])
            "move" -> file.move(null, file.parent!!.findChild(jobArgs[0]) ?: file.parent!!.createChildDirectory(null, jobArgs[0]))
            "create" -> file.parent!!.createChildData(null, jobArgs[0])
            "delete" -> file.delete(null)
        }
    }
}

fun main(args: Array<String>) {
    val split = args.indexOf("--")
    if (args.size < 4 || split < 4) {
        System.err.println("usage: <project dir> <extensions, comma separated> <file> <job> [job arguments] -- <server command>")
        System.err.println("jobs: start, restart, edit <line:column> <text>, save, rename <name>, move <folder>, create <name>, delete")
        System.err.println("editing jobs: rename-symbol <line:column> <new name>, format [<line:column> <line:column>], imports, " +
            "complete <line:column> [<label>], signature <line:column>, tokens [<line:column> <typed text>]")
        exitProcess(2)
    }
    val (dir, extensions, path, job) = args
    val support = ExampleSupport(args.drop(split + 1), extensions.split(',').toSet())
    val project = ProjectManager.getInstance().loadAndOpenProject(dir)
    val events = Events()
    project.messageBus.connect().apply {
        subscribe(LanguageServerManagerListener.TOPIC, events)
        subscribe(LanguageServerLogMessageListener.TOPIC, events)
        subscribe(LanguageServerPushDiagnosticsListener.TOPIC, events)
    }
    runBlocking { LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(project, support, true) }
    val file = LocalFileSystem.getInstance().findFileByPath(File(dir, path).path) ?: error("no file $path in $dir")
    ApplicationManager.getApplication().invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }
    events.await("serverStarted")
    val context = DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
    try {
        when (job) {
            "start" -> {}
            "edit", "save", "rename", "move", "create", "delete" -> {
                fileJob(project, file, job, args.slice(4 until split))
                while (events.queue.poll(3, TimeUnit.SECONDS) != null) continue
                println("open documents after the job:")
                for (open in FileEditorManager.getInstance(project).openFiles) {
                    println("--- ${open.path}\n" + FileDocumentManager.getInstance().getDocument(open)?.text)
                }
            }
            "restart" -> {
                ActionManager.getInstance().tryToExecute("LanguageServer.RestartServers", context)
                events.await("serverRestarted")
            }
            else -> if (!editJob(project, file, job, args.slice(4 until split), dir, extensions.split(',').toSet())) error("unknown job $job")
        }
        println("servers: " + LanguageServerManager.getInstance(project).serverConfigurations().joinToString { it.id.id })
    } finally {
        ProjectManager.getInstance().closeAndDispose(project)
    }
    exitProcess(0)
}
