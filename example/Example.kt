// The example: plays the host's part (IntelliJ, here its stand-in) and the plugin author's part. It opens a project
// folder, registers a support whose descriptor starts the given server for files of the given extensions, opens a
// file in an editor, waits for the server and runs a job, printing what happens.
package example

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import dev.codeaction.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.ide.lsp.features.documentLink.DocumentLinkAnnotatorData
import dev.ide.lsp.impl.ConsoleWindowProvider
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerStarter
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.findFileFromServerUri
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Language ids sent to the server for these extensions. Any other extension falls back to the
 * superclass's getLanguageId.
 */
private val LANGUAGE_IDS = mapOf("ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript", "h" to "c", "hpp" to "cpp", "cc" to "cpp")

/**
 * ExampleSupport creates a new descriptor for each opened file it handles. The descriptor takes
 * the command, and through serverSupport the extension set, from that support.
 */
class ExampleDescriptor(project: Project, support: ExampleSupport) : LanguageServerDescriptor<LanguageServer>(project, support) {
    private val command = support.command
    // The server's name is the last path element of the command's first word, so `bin/server`
    // gives `server`.
    override val name: String = File(command.first()).name
    // serverSupport is cast back to ExampleSupport, so this descriptor only works with that
    // support type.
    override fun isSupported(file: VirtualFile) = file.extension in (serverSupport as ExampleSupport).extensions
    // The command line is the full argument list given after `--`.
    override fun createCommandLine() = command
    override fun getLanguageId(file: VirtualFile) = LANGUAGE_IDS[file.extension] ?: super.getLanguageId(file)
    /** The settings of `workspace/configuration`: JSON from the system property `lsp.settings`, if given. */
    override val clientConfiguration = LanguageServerClientConfiguration(
        JsonParser.parseString(System.getProperty("lsp.settings") ?: """{"example":{"greeting":"hello"}}""").asJsonObject
    )
}

/**
 * Asks for a server for each opened file whose extension is in [extensions]. Other files are
 * ignored here.
 */
class ExampleSupport(val command: List<String>, val extensions: Set<String>) : LanguageServerSupport() {
    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter) {
        if (file.extension in extensions) serverStarter.ensureServerStarted(ExampleDescriptor(project, this))
    }
}

/** Prints what the project's servers do and queues the events a job waits for. */
class Events : LanguageServerManagerListener, LanguageServerLogMessageListener, LanguageServerPushDiagnosticsListener {
    /**
     * Event names in arrival order. await consumes them, so an event taken by one wait is gone for
     * the next.
     */
    val queue = LinkedBlockingQueue<String>()
    /**
     * Each log message from the servers, kept so awaitLog can search it while the listener keeps
     * appending.
     */
    val logs = CopyOnWriteArrayList<String>()
    /**
     * Files that got push diagnostics, found from the server's URI. A URI that maps to no file
     * adds nothing.
     */
    val diagnosed: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()

    /**
     * Each lifecycle event is printed and then queued under its own name, which await matches
     * against.
     */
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
    /**
     * The event line carries the descriptor's name, the attempt number and the error.
     */
    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) =
        event("serverStartFailed", "${descriptor.name} attempt $attempt: $error")
    // The console tabs print the log messages and traces.
    override fun logMessage(descriptor: LanguageServerDescriptor<*>, params: MessageParams) { logs.add(params.message) }

    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        println("[diagnostics] ${params.uri}: " + params.diagnostics.joinToString("; ") {
            "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity} ${it.message}"
        })
        // Only a URI that resolves to a file is recorded.
        findFileFromServerUri(configuration, params.uri)?.let { diagnosed.add(it) }
        // `diagnostics` is queued even when the URI maps to no file.
        queue.add("diagnostics")
    }

    /**
     * serverInfo may be null. Then the name prints as `null` and the version as empty.
     */
    private fun describe(configuration: LanguageServerConfiguration<*>) = configuration.serverInfo.let {
        "${configuration.descriptor.name}: ${it?.name} ${it?.version.orEmpty()} (pid ${configuration.serverProcessPid}, " +
            "position encoding ${configuration.positionEncoding.kind})"
    }

    /**
     * Drops queued events until [name] arrives. Each poll waits up to 60 seconds, so the limit
     * applies per event rather than in total.
     */
    fun await(name: String) {
        while (true) {
            val next = queue.poll(60, TimeUnit.SECONDS) ?: error("timed out waiting for $name")
            if (next == name) return
            // A start failure or crash seen before [name] ends the wait with an error.
            if (next == "serverStartFailed" || next == "serverCrashed") error("server failed while waiting for $name")
        }
    }

    /** Waits up to [seconds] for a log message holding [text]. */
    fun awaitLog(text: String, seconds: Int = 60) = waitFor(seconds) { logs.any { text in it } }
}

/** Edits, saves, renames, moves, creates or deletes a file as the IDE user would, in a command. */
fun fileJob(project: Project, file: VirtualFile, job: String, jobArgs: List<String>) {
    // The document is the file's cached one. `!!` throws when the file has none.
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // All changes run in one write command named after the job, so listeners see them the way they
    // see an IDE user's edits.
    WriteCommandAction.runWriteCommandAction(project, job, null) {
        when (job) {
            "edit", "save" -> {
                // `edit` and `save` take a 1-based `line:column` and the text to insert there.
                val (line, column) = jobArgs[0].split(':').map { it.toInt() - 1 }
                document.insertString(document.getLineStartOffset(line) + column, jobArgs[1])
                // Only `save` writes the document to disk.
                if (job == "save") FileDocumentManager.getInstance().saveDocument(document)
            }
            "rename" -> file.rename(null, jobArgs[0])
            "move" -> file.move(null, file.parent!!.findChild(jobArgs[0]) ?: file.parent!!.createChildDirectory(null, jobArgs[0]))
            "create" -> file.parent!!.createChildData(null, jobArgs[0])
            "delete" -> file.delete(null)
        }
    }
}

/**
 * Analyzes the file as the daemon would and prints its annotations; then, at a position, offers the servers' code
 * actions as the user's Alt+Enter would, runs the one chosen by number and prints the file; last, its links.
 */
fun annotateJob(project: Project, file: VirtualFile, events: Events, jobArgs: List<String>) {
    // Drains the queue until three seconds pass without an event, so analysis starts after the
    // server has settled.
    while (events.queue.poll(3, TimeUnit.SECONDS) != null) continue
    val daemon = DaemonCodeAnalyzer.getInstance(project)
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    fun position(offset: Int) = document.getLineNumber(offset).let { "${it + 1}:${offset - document.getLineStartOffset(it) + 1}" }
    fun printAnnotations(title: String) {
        println("$title:")
        // Each annotation prints its start and end positions, severity, message and any tooltip.
        // Its quick fixes follow, indented.
        for (a in daemon.analyze(file)) {
            println("  ${position(a.range.startOffset)}-${position(a.range.endOffset)} ${a.severity} ${a.message ?: ""}" + (a.tooltip?.let { " ($it)" } ?: ""))
            a.quickFixes.forEach { println("    quick fix: ${it.text}") }
        }
    }
    printAnnotations("annotations")
    // A code action runs only when both a position and a number are given.
    if (jobArgs.size >= 2) {
        val (line, column) = jobArgs[0].split(':').map { it.toInt() - 1 }
        val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
        val psiFile = PsiManager.getInstance(project).findFile(file)!!
        // The code action chooser is answered with the second argument minus one, so `2` picks the
        // second listed option. The options print when it is asked.
        Messages.answer = { options ->
            println("code actions at ${jobArgs[0]}:")
            options.forEachIndexed { i, title -> println("  ${i + 1}. $title") }
            jobArgs[1].toInt() - 1
        }
        // The stamp is taken before any action runs, so the wait below notices a change.
        val stamp = document.modificationStamp
        // The caret move and the intentions run on the dispatch thread. Each placeholder intention
        // registered under intentionAction that is available at the caret is invoked.
        ApplicationManager.getApplication().invokeAndWait {
            editor.caretModel.moveToOffset(document.getLineStartOffset(line) + column)
            for (intention in ExtensionPointName<IntentionAction>("com.intellij.intentionAction").extensionList.filterIsInstance<LanguageServerPlaceholderIntention>()) {
                if (intention.isAvailable(project, editor, psiFile)) intention.invoke(project, editor, psiFile)
            }
        }
        // Waits up to ten seconds (100 polls of 100 ms) for the document to change. Once it
        // changes, the remaining passes skip the sleep.
        for (i in 0 until 100) if (document.modificationStamp == stamp) Thread.sleep(100)
        // Drains the events the edit caused before reading the text and analyzing again.
        while (events.queue.poll(3, TimeUnit.SECONDS) != null) continue
        println("--- ${file.path} after the code action\n" + document.text)
        printAnnotations("annotations after the code action")
    }
    println("links:")
    // Links come from the daemon's stored results for the file, keeping only link annotator data.
    // Each link's 0-based LSP range prints 1-based.
    for (data in daemon.results[file].orEmpty().filterIsInstance<DocumentLinkAnnotatorData>()) {
        for (link in data.data.values.flatten()) {
            val range = link.range
            println("  ${range.start.line + 1}:${range.start.character + 1}-${range.end.line + 1}:${range.end.character + 1} -> ${link.target}" +
                (link.tooltip?.let { " ($it)" } ?: ""))
        }
    }
}

fun main(args: Array<String>) {
    // An exception from the run is printed and gives exit code 1. Success gives 0, and usage
    // errors exit earlier with 2.
    val failed = runCatching { runExample(args) }.onFailure { it.printStackTrace() }.isFailure
    exitProcess(if (failed) 1 else 0)
}

private fun runExample(args: Array<String>) {
    // Project dir, extensions, file and job come before `--`, and the server command after it.
    val split = args.indexOf("--")
    // `split < 4` also covers a missing `--`, where indexOf gives -1.
    if (args.size < 4 || split < 4) {
        System.err.println("usage: <project dir> <extensions, comma separated> <file> <job> [job arguments] -- <server command>")
        System.err.println("jobs: start, restart, console, progress [cancel], edit <line:column> <text>, save <line:column> <text>, rename <name>, move <folder>, create <name>, delete,")
        System.err.println("      declaration, definition, typeDefinition, implementations, super, references, highlight, selection <line:column>")
        System.err.println("      and with example/scripted-server.sh: message [option], showDocument, configuration <settings>, workspaceFolders, capabilities, applyEdit, refresh,")
        System.err.println("      annotate [<line:column> <number of the code action to run>],")
        System.err.println("      colors [#rrggbb], structure, documentation <line:column>, folding, callHierarchy <line:column>,")
        System.err.println("      typeHierarchy <line:column>, inlayHints, typeInfo <line:column>, gotoClass <name>, gotoSymbol <name>,")
        System.err.println("      rename-symbol <line:column> <new name>, format [<line:column> <line:column>], imports, " +
            "complete <line:column> [<label>], signature <line:column>, tokens [<line:column> <typed text>]")
        exitProcess(2)
    }
    val (dir, extensions, path, job) = args
    // The job arguments are everything between the job name and `--`.
    val jobArgs = args.slice(4 until split)
    // Everything after `--` is the server command line. The extension list is split on commas into
    // a set.
    val support = ExampleSupport(args.drop(split + 1), extensions.split(',').toSet())
    val project = ProjectManager.getInstance().loadAndOpenProject(dir)
    val events = Events()
    // The listeners are subscribed before the support is registered and the file opened, so the
    // first serverStarted is not missed.
    project.messageBus.connect().apply {
        subscribe(LanguageServerManagerListener.TOPIC, events)
        subscribe(LanguageServerLogMessageListener.TOPIC, events)
        subscribe(LanguageServerPushDiagnosticsListener.TOPIC, events)
    }
    // runBlocking waits for registration and preparation to finish before the file is opened.
    runBlocking { LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(project, support, true) }
    val file = LocalFileSystem.getInstance().findFileByPath(File(dir, path).path) ?: error("no file $path in $dir")
    // For scripted jobs, the server's message choices are answered with the option equal to the
    // first job argument. When none matches, indexOf's -1 is raised to 0, the first option.
    if (job in SCRIPTED_JOBS) Messages.answer = { options -> options.indexOf(jobArgs.firstOrNull()).coerceAtLeast(0) }
    // Opening the file in an editor leads to the support's fileOpened, which asks for the server.
    // The await below depends on this.
    ApplicationManager.getApplication().invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }
    events.await("serverStarted")
    // Scripted, lifecycle and console jobs skip these waits.
    if (job !in SCRIPTED_JOBS + setOf("start", "restart", "progress", "console")) {
        // Waits for the file's first diagnostics (a few seconds for a server that publishes none) and the server's loading.
        waitFor(5) { file in events.diagnosed }
        // Then waits up to a minute until no progress indicator runs.
        waitFor { ProgressManager.getInstance().runningIndicators.isEmpty() }
    }
    // A data context for the actions that gives only the project. Any other key is null.
    val context = DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
    try {
        when (job) {
            "start" -> {}
            "edit", "save", "rename", "move", "create", "delete" -> {
                fileJob(project, file, job, args.slice(4 until split))
                // Drains the events the file job caused before printing.
                while (events.queue.poll(3, TimeUnit.SECONDS) != null) continue
                println("open and edited documents after the job:")
                val documents = FileDocumentManager.getInstance()
                // Prints the union of open files and files with unsaved documents, so an edited
                // file that is no longer open still shows. A file without a document prints
                // `null`.
                for (shown in FileEditorManager.getInstance(project).openFiles.toSet() + documents.unsavedDocuments.mapNotNull { documents.getFile(it) }) {
                    println("--- ${shown.path}\n" + documents.getDocument(shown)?.text)
                }
            }
            "restart" -> {
                // The restart action must lead to a serverRestarted event within a minute, or
                // await throws.
                ActionManager.getInstance().tryToExecute("LanguageServer.RestartServers", context)
                events.await("serverRestarted")
            }
            "declaration", "definition", "typeDefinition", "implementations", "super", "references", "highlight", "selection" ->
                navigationJob(project, file, job, args[4])
            "annotate" -> annotateJob(project, file, events, args.slice(4 until split))
            "console" -> {
                // Waits at most five seconds for `script done` and goes on either way, then shows
                // the console and prints each tab's text.
                events.awaitLog("script done", 5)
                ActionManager.getInstance().tryToExecute("LanguageServer.ShowConsole", context)
                for (tab in ConsoleWindowProvider.getConsoleWindow(project).contentManager.contents) {
                    println("console tab \"${tab.displayName}\":\n" + (tab.component as ConsoleView).text)
                }
            }
            "progress" -> {
                val indicators = ProgressManager.getInstance().runningIndicators
                // First waits until some progress indicator runs, or the job fails.
                check(waitFor { indicators.isNotEmpty() }) { "no progress reported" }
                if ("cancel" in jobArgs) {
                    // With `cancel`, the first indicator is cancelled, and the server's log must
                    // show the cancel notification.
                    indicators.first().cancel()
                    check(events.awaitLog("window/workDoneProgress/cancel"))
                }
                // The job fails if indicators are still running after a minute.
                check(waitFor { indicators.isEmpty() }) { "the progress did not end" }
            }
            in SCRIPTED_JOBS -> {
                // Scripted jobs first wait for the script's `script done` log, then print what the
                // IDE did.
                check(events.awaitLog("script done")) { "the script did not end" }
                scripted(project, events, job, jobArgs)
            }
            else -> if (!viewJob(project, file, job, args.slice(4 until split)) &&
                !editJob(project, file, job, jobArgs, dir, extensions.split(',').toSet())) error("unknown job $job")
        }
        // Lists the ids of the server configurations that exist after the job.
        println("servers: " + LanguageServerManager.getInstance(project).serverConfigurations().joinToString { it.id.id })
    } finally {
        // The project is closed and disposed whether the job succeeded or threw.
        ProjectManager.getInstance().closeAndDispose(project)
    }
}

fun waitFor(seconds: Int = 60, condition: () -> Boolean): Boolean {
    // Polls [condition] every 50 ms, 20 times a second, so waitFor(5) tries at most 100 times. It
    // returns whether the condition held, and the caller decides whether a timeout is an error.
    repeat(seconds * 20) { if (condition()) return true else Thread.sleep(50) }
    return false
}

/**
 * Jobs that need the scripted server. Their checks wait for its `script done` log instead of
 * diagnostics.
 */
private val SCRIPTED_JOBS = setOf("message", "showDocument", "configuration", "workspaceFolders", "capabilities", "applyEdit", "refresh")

/** Prints what the IDE did after the scripted server's requests. */
private fun scripted(project: Project, events: Events, job: String, jobArgs: List<String>) {
    // single() throws unless exactly one server configuration exists.
    val configuration = LanguageServerManager.getInstance(project).serverConfigurations().single()
    when (job) {
        "showDocument" -> ApplicationManager.getApplication().invokeAndWait {
            val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
            val line = editor.document.getLineNumber(editor.caretModel.offset)
            // Prints where the selected editor is after the server's request, as a 1-based
            // path:line:column read on the dispatch thread.
            println("editor: ${editor.virtualFile!!.path}:${line + 1}:${editor.caretModel.offset - editor.document.getLineStartOffset(line) + 1}")
        }
        "configuration" -> {
            // Replacing the settings must lead to a didChangeConfiguration notification, which is
            // checked in the server's log.
            configuration.descriptor.clientConfiguration.settings = JsonParser.parseString(jobArgs.single()).asJsonObject
            check(events.awaitLog("workspace/didChangeConfiguration"))
        }
        "capabilities" -> for (feature in listOf(ServerFeatures.TextDocument.rename, ServerFeatures.TextDocument.prepareRename, ServerFeatures.TextDocument.folding)) {
            // Each of the three features is checked with a null file and null parameters.
            println("$feature: " + configuration.isSupported(null, feature, null))
        }
        "applyEdit" -> for (file in project.guessProjectDir()!!.children) {
            // Prints the trimmed text of each direct child of the project directory, or null for a
            // child without a document.
            println("${file.name}: " + FileDocumentManager.getInstance().getDocument(file)?.text?.trim())
        }
        "refresh" -> println("modification count ${configuration.modificationCount}, daemon restarts ${DaemonCodeAnalyzer.getInstance(project).restarts}")
    }
}
