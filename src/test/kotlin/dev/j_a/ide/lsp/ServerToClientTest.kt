/*
 * Exercises the requests and notifications a server sends to the client, calling them through
 * server.client. It covers console logging, messages, progress, showDocument, configuration,
 * workspace folders, dynamic registrations, workspace edits and refresh requests. Each test starts
 * a Fixture, acts as the server, and then checks what the IDE did, often through settable answers
 * such as Messages.answer. Results arriving on other threads are awaited with waitUntil, futures
 * are bounded by a 10 second get, and notifications that only show on standard output are captured
 * with printed. The FakeServer subclasses at the top record or delay the calls the tests need.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.ui.Messages
import dev.ide.lsp.impl.ConsoleWindowProvider
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit.SECONDS

/** Records the user's cancel of a progress. */
class ProgressServer : FakeServer() {
    /**
     * Records the params so a test can read the token back with next("cancelProgress").
     */
    override fun cancelProgress(params: WorkDoneProgressCancelParams) { record("cancelProgress", params) }
}

/**
 * Polls the condition every 20 ms on the calling thread and fails with "timed out" once 10 seconds
 * have passed.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** What standard output shows from the start of [action] until it shows [expected]. */
fun printed(expected: String, action: () -> Unit): String {
    val original = System.out
    val captured = ByteArrayOutputStream()
    // Every byte still reaches the original stream and is also copied into captured; the lock
    // guards captured because output can be written from other threads while the test reads it.
    System.setOut(PrintStream(object : OutputStream() {
        override fun write(b: Int) { original.write(b); synchronized(captured) { captured.write(b) } }
    }, true))
    try {
        action()
        // Waiting inside try keeps System.out replaced until the expected text is seen; on a
        // timeout or an exception from action, finally still restores it.
        waitUntil { synchronized(captured) { captured.toString() }.contains(expected) }
    } finally {
        System.setOut(original)
    }
    // Returns everything captured, which can include output written after expected appeared.
    return synchronized(captured) { captured.toString() }
}

/** Asks for the workspace folders as soon as it is initialized, while the client pauses after sending `initialized`. */
class EagerServer : FakeServer() {
    override fun initialized(params: InitializedParams) {
        // Whatever arrives, the folder list or the error, is recorded under "workspaceFolders", so
        // a failed request is visible to the test and not lost.
        client.workspaceFolders().whenComplete { folders, error -> record("workspaceFolders", folders ?: error) }
    }

    /**
     * The 500 ms sleep runs whenever the client's text contains the quoted method name
     * "initialized", which produces the pause described above.
     */
    override fun clientWrote(text: String) { if ("\"initialized\"" in text) Thread.sleep(500) }
}

class ServerToClientTest {
    @Test
    fun `each server has a console tab with its state, its own log messages and traces`() = Fixture().use { f ->
        f.start()
        val context = DataContext { if (it == CommonDataKeys.PROJECT.name) f.project else null }
        // After the restart the test works with the new server from f.support.server().
        assertTrue(ActionManager.getInstance().tryToExecute("LanguageServer.RestartServers", context))
        val server = f.support.server()
        while (f.events.next() != "serverRestarted") continue
        val window = ConsoleWindowProvider.getConsoleWindow(f.project)
        assertTrue(ActionManager.getInstance().tryToExecute("LanguageServer.ShowConsole", context))
        assertTrue(window.isVisible)
        val tab = window.contentManager.contents.single()
        // The tab title is polled because it changes asynchronously; "fake (pid ?)" is the
        // expected title while the server runs.
        waitUntil { tab.displayName == "fake (pid ?)" }
        // This message comes from a separate descriptor instance, and the expected text below
        // lacks it, so a tab shows only its own server's messages.
        f.project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC).logMessage(TestDescriptor(f.project, f.support), MessageParams(MessageType.Info, "another server's"))
        server.client.logMessage(MessageParams(MessageType.Warning, "careful"))
        server.client.logTrace(LogTraceParams("traced", "details"))
        // Log messages are prefixed with their type; a trace prints its message and then its
        // verbose part on the next line.
        waitUntil { (tab.component as ConsoleView).text == "[Warning] careful\n[Trace] traced\ndetails\n" }
        server.process.end(1)
        // A nonzero exit renames the tab to the crashed state.
        waitUntil { tab.displayName == "fake (crashed)" }
    }

    @Test
    fun `showMessage is a notification unless suppressed`() = Fixture().use { f ->
        val (server, _) = f.start()
        val out = printed("hello") {
            // A message of type Log is not shown, which is why "hidden" must be absent from the
            // output.
            server.client.showMessage(MessageParams(MessageType.Log, "hidden"))
            server.client.showMessage(MessageParams(MessageType.Warning, "hello"))
        }
        // A shown message becomes a notification in the "Language Server Messages" group at
        // warning level, prefixed with the server name.
        assertTrue("[notification Language Server Messages WARNING] fake: hello" in out)
        assertFalse("hidden" in out)
    }

    @Test
    fun `showMessageRequest answers the chosen action`() = Fixture().use { f ->
        val (server, _) = f.start()
        // The stubbed dialog returns index 1, so the second action, "Yes", is the answer; finally
        // puts back an answer of 0 for later tests.
        Messages.answer = { 1 }
        val params = ShowMessageRequestParams(listOf(MessageActionItem("No"), MessageActionItem("Yes")))
            .apply { type = MessageType.Info; message = "Go?" }
        try {
            assertEquals("Yes", server.client.showMessageRequest(params).get(10, SECONDS).title)
        } finally {
            Messages.answer = { 0 }
        }
    }

    @Test
    fun `work done progress shows an indicator whose cancel goes to the server`() = Fixture(newServer = { ProgressServer() }).use { f ->
        val (server, _) = f.start()
        // The same token ties together the create, begin, report and end calls, and it comes back
        // in the cancel.
        val token = Either.forLeft<String, Int>("index")
        server.client.createProgress(WorkDoneProgressCreateParams(token)).get(10, SECONDS)
        server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "Indexing"; cancellable = true })))
        server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressReport().apply { message = "a.txt"; percentage = 50 })))
        waitUntil { ProgressManager.getInstance().runningIndicators.any { it.title == "Indexing" && it.text == "a.txt" } }
        val indicator = ProgressManager.getInstance().runningIndicators.single()
        // A percentage of 50 becomes a fraction of 0.5.
        assertEquals(0.5, indicator.fraction)
        // Begin marked the progress cancellable, so cancelling the indicator must reach the server
        // as cancelProgress with the same token.
        indicator.cancel()
        assertEquals(token, (server.next("cancelProgress") as WorkDoneProgressCancelParams).token)
        server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressEnd())))
        // The end notification stops the indicator.
        waitUntil { !indicator.isRunning }
    }

    @Test
    fun `showDocument opens the file at its selection`() = Fixture().use { f ->
        val (server, _) = f.start()
        Files.writeString(f.dir.resolve("b.txt"), "one\ntwo\n")
        val params = ShowDocumentParams("file://${f.dir}/b.txt").apply { selection = Range(Position(1, 2), Position(1, 3)) }
        assertTrue(server.client.showDocument(params).get(10, SECONDS).isSuccess)
        val editor = f.edt { FileEditorManager.getInstance(f.project).selectedTextEditor!! }
        assertEquals("b.txt", editor.virtualFile!!.name)
        assertEquals(6, editor.caretModel.offset)
    }

    @Test
    fun `workspace configuration answers the client settings and tells the server when they change`() = Fixture().use { f ->
        val (server, configuration) = f.start()
        // Assigning new settings is enough for the server to receive didChangeConfiguration
        // carrying the whole settings object.
        configuration.descriptor.clientConfiguration.settings = JsonParser.parseString("""{"fake":{"level":2}}""").asJsonObject
        assertEquals("""{"fake":{"level":2}}""", (server.next("didChangeConfiguration") as DidChangeConfigurationParams).settings.toString())
        val items = listOf(ConfigurationItem().apply { section = "fake.level" }, ConfigurationItem().apply { section = "none" })
        // Sections are looked up as dotted paths in the settings: "fake.level" gives 2, while the
        // absent "none" gives null in its place, keeping one answer per item.
        assertEquals("[2, null]", server.client.configuration(ConfigurationParams(items)).get(10, SECONDS).toString())
    }

    @Test
    fun `workspaceFolders answers the project folder, also as soon as the server is initialized`() = Fixture(newServer = { EagerServer() }).use { f ->
        val (server, _) = f.start()
        // The folder uri is the project directory, and its name is the directory's last path
        // segment.
        val expected = WorkspaceFolder("file://${f.dir}", f.dir.fileName.toString())
        assertEquals(listOf(expected), server.next("workspaceFolders"))
    }

    @Test
    fun `registrations change what the capability checks see`() = Fixture().use { f ->
        val (server, configuration) = f.start()
        val rename = ServerFeatures.TextDocument.rename
        assertFalse(configuration.isSupported(f.file, rename, null))
        // An empty options object registers rename for every file; awaiting the future makes the
        // check run after the request has been answered.
        server.client.registerCapability(RegistrationParams(listOf(Registration("r1", "textDocument/rename", JsonObject())))).get(10, SECONDS)
        assertTrue(configuration.isSupported(f.file, rename, null))
        // Unregistering with the same id and method removes the capability again.
        server.client.unregisterCapability(UnregistrationParams(listOf(Unregistration("r1", "textDocument/rename")))).get(10, SECONDS)
        assertFalse(configuration.isSupported(f.file, rename, null))
    }

    @Test
    fun `applyEdit changes text and files in one command and says whether it applied`() = Fixture().use { f ->
        Files.writeString(f.dir.resolve("old.txt"), "")
        Files.writeString(f.dir.resolve("gone.txt"), "")
        val (server, _) = f.start()
        val dir = "file://${f.dir}"
        // One WorkspaceEdit mixes a text edit on a.txt with create, rename and delete operations.
        val edit = WorkspaceEdit(listOf(
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier("$dir/a.txt", null), listOf(TextEdit(Range(Position(1, 0), Position(1, 5)), "there")))),
            Either.forRight(CreateFile("$dir/b.txt")),
            Either.forRight(RenameFile("$dir/old.txt", "$dir/new.txt")),
            Either.forRight(DeleteFile("$dir/gone.txt")),
        ))
        assertTrue(server.client.applyEdit(ApplyWorkspaceEditParams(edit)).get(10, SECONDS).isApplied)
        assertEquals("hello\nthere\n", FileDocumentManager.getInstance().getDocument(f.file)!!.text)
        // Afterwards the directory holds a.txt, the created b.txt and the renamed new.txt, while
        // old.txt and gone.txt no longer exist.
        assertEquals(listOf("a.txt", "b.txt", "new.txt"), f.dir.toFile().list()!!.sorted())
        val missing = WorkspaceEdit(mapOf("$dir/missing.txt" to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "x"))))
        // An edit on a file that does not exist is reported as not applied.
        assertFalse(server.client.applyEdit(ApplyWorkspaceEditParams(missing)).get(10, SECONDS).isApplied)
    }

    @Test
    fun `refresh requests count as modifications and restart the daemon`() = Fixture().use { f ->
        val (server, configuration) = f.start()
        val restarts = DaemonCodeAnalyzer.getInstance(f.project).restarts
        val before = restarts.get()
        with(server.client) {
            // Each of the five refresh requests is awaited, so both counters have settled before
            // the checks.
            listOf(refreshSemanticTokens(), refreshCodeLenses(), refreshInlayHints(), refreshInlineValues(), refreshDiagnostics())
                .forEach { it.get(10, SECONDS) }
        }
        // Each refresh request counts as one modification and one daemon restart, so five requests
        // add five to each count.
        assertEquals(5, configuration.modificationCount)
        assertEquals(before + 5, restarts.get())
    }
}
