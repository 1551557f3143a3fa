/*
 * Tests how the client keeps a fake server's view of files in step with the IDE. It covers opening
 * and closing, incremental and full changes, saves, renames, watched files, file operation
 * requests and workspace folders. Each test starts a Fixture whose file a.txt holds
 * hello\nworld\n, then reads the server's recorded messages in order with next. Document and file
 * changes run on the EDT inside write commands. syncing builds a server with open/close and
 * willSave turned on, plus the given change kind and save options.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.ProjectRootManager
import dev.j_a.ide.lsp.api.features.workspaceFolder.WorkspaceFolderListener
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DocumentSyncTest {
    /**
     * willSave is always requested here. save is null unless a test wants didSave, and
     * SaveOptions(true) also asks for the saved text.
     */
    private fun syncing(kind: TextDocumentSyncKind, save: SaveOptions? = null) = FakeServer().apply {
        capabilities.setTextDocumentSync(TextDocumentSyncOptions().apply {
            openClose = true
            change = kind
            willSave = true
            setSave(save)
        })
    }

    /**
     * Document and VFS changes need a write command on the EDT, so every edit in these tests goes
     * through this helper.
     */
    private fun Fixture.edit(block: () -> Unit) = edt { WriteCommandAction.runWriteCommandAction(project, block) }

    @Test
    fun `a served file is opened on the server once and closed with its last editor`() = Fixture().use { f ->
        val (server, _) = f.start()
        // The file is opened once at start, at version 0, with language id txt and its full text.
        val opened = server.next("didOpen") as DidOpenTextDocumentParams
        assertEquals(TextDocumentItem("file://${f.dir}/a.txt", "txt", 0, "hello\nworld\n"), opened.textDocument)
        // f.open() adds another editor for the file. Because the next message must be didClose, no
        // second didOpen may be sent in between.
        f.open()
        f.edt { FileEditorManager.getInstance(f.project).closeFile(f.file) }
        val (method, closed) = server.received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("didClose" to opened.textDocument.uri, method to (closed as DidCloseTextDocumentParams).textDocument.uri)
    }

    @Test
    fun `edits reach the server as incremental changes with growing versions`() = Fixture(newServer = { syncing(TextDocumentSyncKind.Incremental) }).use { f ->
        val (server, _) = f.start()
        server.next("didOpen")
        val document = FileDocumentManager.getInstance().getDocument(f.file)!!
        f.edit { document.insertString(6, "big ") }
        f.edit { document.deleteString(0, 6) }
        val first = server.next("didChange") as DidChangeTextDocumentParams
        assertEquals(1, first.textDocument.version)
        assertEquals(TextDocumentContentChangeEvent(Range(Position(1, 0), Position(1, 0)), "big "), first.contentChanges.single())
        // Each change raises the version by one from the 0 sent at open: 1 for the first change,
        // then 2.
        val second = server.next("didChange") as DidChangeTextDocumentParams
        assertEquals(2, second.textDocument.version)
        assertEquals(TextDocumentContentChangeEvent(Range(Position(0, 0), Position(1, 0)), ""), second.contentChanges.single())
    }

    @Test
    fun `a server that syncs in full gets the whole text`() = Fixture(newServer = { syncing(TextDocumentSyncKind.Full) }).use { f ->
        val (server, _) = f.start()
        server.next("didOpen")
        val document = FileDocumentManager.getInstance().getDocument(f.file)!!
        // With Full sync the change carries no range, only the whole new text oh hello\nworld\n.
        f.edit { document.insertString(0, "oh ") }
        val change = server.next("didChange") as DidChangeTextDocumentParams
        assertEquals(listOf(TextDocumentContentChangeEvent("oh hello\nworld\n")), change.contentChanges)
    }

    @Test
    fun `saving sends willSave then didSave with the text`() = Fixture(newServer = { syncing(TextDocumentSyncKind.Full, SaveOptions(true)) }).use { f ->
        val (server, _) = f.start()
        server.next("didOpen")
        val document = FileDocumentManager.getInstance().getDocument(f.file)!!
        // The document needs an unsaved change, or saveDocument would have nothing to write.
        f.edit { document.insertString(0, "x") }
        f.edt { FileDocumentManager.getInstance().saveDocument(document) }
        // willSave must arrive before didSave, with reason Manual. Because SaveOptions(true) was
        // set, didSave carries the saved text.
        assertEquals(TextDocumentSaveReason.Manual, (server.next("willSave") as WillSaveTextDocumentParams).reason)
        assertEquals("xhello\nworld\n", (server.next("didSave") as DidSaveTextDocumentParams).text)
    }

    @Test
    fun `a renamed open file is closed under its old uri and opened under the new one`() = Fixture().use { f ->
        val (server, _) = f.start()
        server.next("didOpen")
        // A rename has to close the old uri before the new one is opened, in that order.
        f.edit { f.file.rename(null, "b.txt") }
        assertEquals("file://${f.dir}/a.txt", (server.next("didClose") as DidCloseTextDocumentParams).textDocument.uri)
        assertEquals("file://${f.dir}/b.txt", (server.next("didOpen") as DidOpenTextDocumentParams).textDocument.uri)
    }

    @Test
    fun `file changes that match a registered watcher reach the server`() = Fixture().use { f ->
        val (server, _) = f.start()
        // The watcher is registered dynamically after start and matches only Create events for
        // .json files in any folder.
        val watchers = DidChangeWatchedFilesRegistrationOptions(listOf(FileSystemWatcher(Either.forLeft("**/*.json"), WatchKind.Create)))
        server.client.registerCapability(RegistrationParams(listOf(Registration("w", "workspace/didChangeWatchedFiles", watchers)))).get()
        // skip.md is created first and does not match, so the first didChangeWatchedFiles must
        // hold c.json alone.
        f.edit { f.file.parent!!.createChildData(null, "skip.md") }
        f.edit { f.file.parent!!.createChildData(null, "c.json") }
        val params = server.next("didChangeWatchedFiles") as DidChangeWatchedFilesParams
        assertEquals(listOf(FileEvent("file://${f.dir}/c.json", FileChangeType.Created)), params.changes)
    }

    @Test
    fun `a rename the server filters for asks willRenameFiles, applies its edit, then tells didRenameFiles, in server uris`() = Fixture().use { f ->
        val server = FakeServer().apply {
            // Both willRename and didRename filter file-scheme .txt paths, so renaming a.txt
            // qualifies.
            val filter = FileOperationFilter(FileOperationPattern("**/*.txt"), "file")
            capabilities.workspace = WorkspaceServerCapabilities().apply {
                fileOperations = FileOperationsServerCapabilities().apply {
                    willRename = FileOperationOptions(listOf(filter))
                    didRename = FileOperationOptions(listOf(filter))
                }
            }
        }
        Fixture(newServer = { server }).use {
            it.support.uriMapping = WorkMapping(it.dir)
            it.start()
            // user.txt mentions a.txt at characters 5 to 10 of its first line, the span that the
            // server's willRenameFiles edit replaces with b.txt.
            java.nio.file.Files.writeString(it.dir.resolve("user.txt"), "uses a.txt\n")
            server.willRenameEdit = WorkspaceEdit(mapOf("file:///work/user.txt" to listOf(TextEdit(Range(Position(0, 5), Position(0, 10)), "b.txt"))))
            it.edit { it.file.rename(null, "b.txt") }
            val rename = FileRename("file:///work/a.txt", "file:///work/b.txt")
            assertEquals(listOf(rename), (server.next("willRenameFiles") as RenameFilesParams).files)
            assertEquals(listOf(rename), (server.next("didRenameFiles") as RenameFilesParams).files)
            // The edit is applied asynchronously, so the test waits before reading user.txt back
            // through its document.
            Thread.sleep(500)
            val user = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(it.dir.resolve("user.txt"))!!
            assertEquals("uses b.txt\n", FileDocumentManager.getInstance().getDocument(user)!!.text)
        }
    }

    @Test
    fun `a change of content roots sends the added and removed workspace folders`() = Fixture(newServer = {
        FakeServer().apply {
            capabilities.workspace = WorkspaceServerCapabilities(WorkspaceFoldersOptions().apply { setChangeNotifications(true) })
        }
    }).use { f ->
        val (server, _) = f.start()
        val heard = LinkedBlockingQueue<Set<WorkspaceFolder>>()
        f.project.messageBus.connect().subscribe(WorkspaceFolderListener.TOPIC, object : WorkspaceFolderListener {
            override fun afterWorkspaceFoldersChanged(workspaceFolders: Set<WorkspaceFolder>) { heard.add(workspaceFolders) }
        })
        // Making sub the only content root adds it as a workspace folder and removes the project
        // directory.
        val sub = f.edt { f.file.parent!!.createChildDirectory(null, "sub") }
        ProjectRootManager.getInstance(f.project).changeContentRoots(listOf(sub))
        val event = (server.next("didChangeWorkspaceFolders") as DidChangeWorkspaceFoldersParams).event
        assertEquals(listOf(WorkspaceFolder("file://${f.dir}/sub", "sub")), event.added)
        assertEquals(listOf(WorkspaceFolder("file://${f.dir}", f.dir.fileName.toString())), event.removed)
        assertEquals(setOf(WorkspaceFolder("file://${f.dir}/sub", "sub")), heard.poll(5, TimeUnit.SECONDS))
        // The listener hears the new folder set exactly once; a second event within 100 ms fails
        // the test.
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS))
    }
}
