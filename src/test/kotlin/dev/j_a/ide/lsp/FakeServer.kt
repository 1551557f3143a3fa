/*
 * Runs lsp4j language servers inside the test JVM and wires them into the plugin, so tests drive
 * the real client against scripted answers. Fixture opens a temporary project holding a.txt,
 * registers a TestSupport and subscribes ManagerEvents. Opening the file makes TestSupport start a
 * TestDescriptor, whose process is a FakeProcess around a new FakeServer queued in
 * TestSupport.servers. FakeProcess joins client and server through two NIO pipes. FakeServer
 * queues each message it handles, and tests read that queue and the event queue with polls of up
 * to ten seconds per message.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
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
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerUriMappingSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerWorkspaceFolders
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A language server written with lsp4j that answers what a test sets and records what it receives. */
open class FakeServer : LanguageServer, TextDocumentService, WorkspaceService {
    /**
     * Every handled message in arrival order, as method name to params; only next removes them.
     */
    val received = LinkedBlockingQueue<Pair<String, Any?>>()
    /**
     * Read when initialize is answered, so it has to be set before the server starts, as the
     * server factories do.
     */
    var capabilities = ServerCapabilities()
    /**
     * The remote proxy to the client, set by FakeProcess before it starts listening.
     */
    lateinit var client: LanguageClient
    lateinit var process: FakeProcess

    /**
     * Params are null for messages that have none, such as shutdown and exit.
     */
    protected fun record(method: String, params: Any?) = received.add(method to params)

    /** The params of the next message of [method], skipping the others. */
    fun next(method: String): Any? {
        // Skipped messages are gone for good, so asking for a later method first loses earlier
        // messages of other methods. Each poll waits up to ten seconds, so the call fails only
        // after ten quiet seconds, however many other messages came first.
        while (true) {
            val (m, p) = received.poll(10, TimeUnit.SECONDS) ?: error("no $method received")
            if (m == method) return p
        }
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        record("initialize", params)
        // Answers with the capabilities as they stand at this moment and fixed server info.
        return CompletableFuture.completedFuture(InitializeResult(capabilities, ServerInfo("fake", "1.0")))
    }

    override fun initialized(params: InitializedParams) { record("initialized", params) }
    override fun shutdown(): CompletableFuture<Any?> = CompletableFuture.completedFuture<Any?>(null).also { record("shutdown", null) }
    override fun exit() {
        record("exit", null)
        // Ends the fake process with code 0, which closes both pipes and so the connection.
        process.end(0)
    }

    /** Runs on the client's thread after it wrote [text] to the server. */
    open fun clientWrote(text: String) {}

    /**
     * One object serves the lifecycle, document and workspace services, so every override records
     * into the same queue.
     */
    override fun getTextDocumentService(): TextDocumentService = this
    override fun getWorkspaceService(): WorkspaceService = this
    override fun didOpen(params: DidOpenTextDocumentParams) { record("didOpen", params) }
    override fun didChange(params: DidChangeTextDocumentParams) { record("didChange", params) }
    override fun didClose(params: DidCloseTextDocumentParams) { record("didClose", params) }
    override fun didSave(params: DidSaveTextDocumentParams) { record("didSave", params) }
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) { record("didChangeConfiguration", params) }
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) { record("didChangeWatchedFiles", params) }
    override fun willSave(params: WillSaveTextDocumentParams) { record("willSave", params) }
    override fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) { record("didChangeWorkspaceFolders", params) }
    override fun didCreateFiles(params: CreateFilesParams) { record("didCreateFiles", params) }
    override fun didRenameFiles(params: RenameFilesParams) { record("didRenameFiles", params) }
    override fun didDeleteFiles(params: DeleteFilesParams) { record("didDeleteFiles", params) }

    /** The edit the server answers to `workspace/willRenameFiles`. */
    var willRenameEdit: WorkspaceEdit? = null
    /**
     * Answers willRenameEdit, null unless a test sets it.
     */
    override fun willRenameFiles(params: RenameFilesParams): CompletableFuture<WorkspaceEdit?> =
        CompletableFuture.completedFuture(willRenameEdit).also { record("willRenameFiles", params) }
}

/**
 * A server process that runs [server] in this JVM, connected through pipes: channel pipes, which, unlike
 * PipedInputStream, keep working after the thread that last wrote to them has ended.
 */
class FakeProcess(private val server: FakeServer) : Process() {
    /**
     * Client-to-server pipe: the client writes its sink through clientOut and the launcher reads
     * its source.
     */
    private val toServer = Pipe.open()
    /**
     * Server-to-client pipe: the launcher writes its sink and the client reads its source through
     * clientIn.
     */
    private val fromServer = Pipe.open()
    private val clientOut = Channels.newOutputStream(toServer.sink())
    private val clientIn = Channels.newInputStream(fromServer.source())
    /**
     * Completed once with the exit code; a later end keeps the first code.
     */
    private val exit = CompletableFuture<Int>()

    init {
        // process and client are set before listening starts, so exit and requests from the server
        // work from the first message.
        server.process = this
        val launcher = LSPLauncher.createServerLauncher(server, Channels.newInputStream(toServer.source()), Channels.newOutputStream(fromServer.sink()))
        server.client = launcher.remoteProxy
        launcher.startListening()
    }

    /** The process ends, as after `exit` or a crash. */
    fun end(code: Int) {
        // Closing both sinks gives end of input to the server's reader and the client's reader;
        // runCatching drops any error from closing.
        exit.complete(code)
        runCatching { toServer.sink().close() }
        runCatching { fromServer.sink().close() }
    }

    /**
     * Forwards array writes to the pipe, then reports them to clientWrote on the writing thread,
     * decoded with the default charset. FilterOutputStream routes write(byte[]) through this
     * override but sends single-byte writes straight to clientOut, unreported.
     */
    override fun getOutputStream(): OutputStream = object : FilterOutputStream(clientOut) {
        override fun write(b: ByteArray, off: Int, len: Int) {
            clientOut.write(b, off, len)
            server.clientWrote(String(b, off, len))
        }
    }
    override fun getInputStream(): InputStream = clientIn
    override fun getErrorStream(): InputStream = InputStream.nullInputStream()
    override fun waitFor(): Int = exit.get()
    /**
     * True once exit completes within the timeout; a timeout or interruption gives false.
     */
    override fun waitFor(timeout: Long, unit: TimeUnit): Boolean = runCatching { exit.get(timeout, unit) }.isSuccess
    /**
     * As Process requires, asking a running process for its exit value throws
     * IllegalThreadStateException.
     */
    override fun exitValue(): Int = exit.getNow(null) ?: throw IllegalThreadStateException()
    /**
     * A destroyed process ends with 137 rather than the 0 of a clean exit.
     */
    override fun destroy() { end(137) }
    /**
     * Completes with this process once exit completes.
     */
    override fun onExit(): CompletableFuture<Process> = exit.thenApply { this }
}

class TestDescriptor(project: Project, support: TestSupport) : LanguageServerDescriptor<LanguageServer>(project, support) {
    override val name = "fake"
    override fun isSupported(file: VirtualFile) = file.extension == "txt"
    /**
     * The command line is only a name; the process comes from the support.
     */
    override fun createCommandLine() = listOf("fake")
    override fun startProcess(): Process = (serverSupport as TestSupport).startProcess()
    /**
     * Read when the descriptor is made, so a test must set support.uriMapping before opening the
     * file.
     */
    override val uriMappingSupport = support.uriMapping
}

/** Maps the client's [dir] to the server's `/work`. */
class WorkMapping(private val dir: java.nio.file.Path) : LanguageServerUriMappingSupport() {
    override fun toServerUri(clientUri: String, workspaceFolders: LanguageServerWorkspaceFolders) = clientUri.replace("file://$dir", "file:///work")
    override fun fromServerUri(serverUri: String, workspaceFolders: LanguageServerWorkspaceFolders) = serverUri.replace("file:///work", "file://$dir")
}

/** Serves `.txt` files of its own project with servers made by [newServer]; each start takes a new one. */
class TestSupport(private val project: Project, private val newServer: () -> FakeServer) : LanguageServerSupport() {
    /**
     * Every server started, in start order; server() takes them off one at a time.
     */
    val servers = LinkedBlockingQueue<FakeServer>()
    /**
     * Read by each new TestDescriptor.
     */
    var uriMapping = LanguageServerUriMappingSupport()

    /**
     * Each start makes a fresh server from newServer and queues it before the process connects.
     */
    fun startProcess(): Process = FakeProcess(newServer().also { servers.add(it) })

    /**
     * Waits up to ten seconds for the next started server.
     */
    fun server(): FakeServer = servers.poll(10, TimeUnit.SECONDS) ?: error("no server started")

    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter) {
        // Reacts only to this fixture's project and .txt files, passing a new descriptor each
        // time.
        if (project == this.project && file.extension == "txt") serverStarter.ensureServerStarted(TestDescriptor(project, this))
    }
}

/** Records the manager's events. */
class ManagerEvents : LanguageServerManagerListener {
    /**
     * Event names in arrival order; start failures carry their attempt number, such as
     * "serverStartFailed 2".
     */
    val events = LinkedBlockingQueue<String>()

    override fun beforeServerInitialized(descriptor: LanguageServerDescriptor<*>, id: String, scope: CoroutineScope, gson: Gson) { events.add("beforeServerInitialized") }
    override fun serverStarted(configuration: LanguageServerConfiguration<*>) { events.add("serverStarted") }
    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) { events.add("serverRestarted") }
    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>, id: String) { events.add("serverTerminated") }
    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>, id: String) { events.add("serverCrashed") }
    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) { events.add("serverStartFailed $attempt") }

    /**
     * Waits up to ten seconds for the next event and removes it.
     */
    fun next(): String = events.poll(10, TimeUnit.SECONDS) ?: error("no event")
}

/** A project folder with `a.txt`, whose support starts servers of [newServer]. */
class Fixture(text: String = "hello\nworld\n", newServer: () -> FakeServer = { FakeServer() }) : AutoCloseable {
    val dir = Files.createTempDirectory("lsp-test")
    // Property initializers and init blocks run in declaration order, so a.txt exists before the
    // project loads and before file looks it up.
    init { Files.writeString(dir.resolve("a.txt"), text) }
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
    val support = TestSupport(project, newServer)
    // Subscribed before the registration below, so no event of the first start is missed.
    val events = ManagerEvents().also { project.messageBus.connect().subscribe(LanguageServerManagerListener.TOPIC, it) }
    val file: VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("a.txt"))!!

    // Blocks until the registry has registered the support for this project.
    init { runBlocking { LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(project, support, true) } }

    // Opening goes through the EDT; for a.txt it triggers TestSupport.fileOpened and so a server
    // start.
    fun open(file: VirtualFile = this.file) = edt { FileEditorManager.getInstance(project).openFile(file, true) }

    /** Opens the file and waits until its server runs. */
    fun start(): Pair<FakeServer, LanguageServerConfiguration<*>> {
        open()
        // Takes the server made by this start before waiting for its event.
        val server = support.server()
        // Discards earlier events, such as beforeServerInitialized, until the start completes.
        while (events.next() != "serverStarted") continue
        // single requires exactly one server configuration in the project.
        return server to LanguageServerManager.getInstance(project).serverConfigurations().single()
    }

    // Runs block on the EDT and waits, carrying the result out through a captured variable.
    fun <T> edt(block: () -> T): T {
        var result: T? = null
        ApplicationManager.getApplication().invokeAndWait { result = block() }
        // The cast keeps a null result when T is nullable.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    override fun close() {
        // An already disposed project is left alone.
        if (!project.isDisposed) ProjectManager.getInstance().closeAndDispose(project)
    }
}
