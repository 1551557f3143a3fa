/*
 * Drives a fake server through its lifecycle inside a Fixture: it starts when a served file is
 * opened, then the tests cover a failed start, a failed initialize, shutdown on project close, a
 * crash and the restart action. Calls reaching the server are read back by method name with
 * server.next, and listener events with f.events.next. Both are read in the order they are
 * expected, so the assertions also pin down the order of calls.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import dev.ide.lsp.impl.ClientCapabilitiesFactory
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ServerLifecycleTest {
    @Test
    fun `opening a served file starts and initializes its server`() = Fixture().use { f ->
        f.open()
        val server = f.support.server()
        val params = server.next("initialize") as InitializeParams
        val expected = ClientCapabilitiesFactory.createClientCapabilities()
        // Only the general, workspace and window sections of the sent capabilities are compared
        // with the factory's.
        assertEquals(expected.general, params.capabilities.general)
        assertEquals(expected.workspace, params.capabilities.workspace)
        assertEquals(expected.window, params.capabilities.window)
        // The project directory is sent as the one and only workspace folder.
        assertEquals("file://" + f.dir, params.workspaceFolders.single().uri)
        server.next("initialized")
        assertEquals("beforeServerInitialized", f.events.next())
        assertEquals("serverStarted", f.events.next())
        // After initialization the manager holds exactly one configuration, which carries the name
        // the fake server reported.
        val configuration = dev.j_a.ide.lsp.api.LanguageServerManager.getInstance(f.project).serverConfigurations().single()
        assertEquals("fake", configuration.serverInfo?.name)
    }

    @Test
    fun `a server that cannot start is reported and tried again`() = Fixture(newServer = { error("no such server") }).use { f ->
        f.open()
        assertEquals("serverStartFailed 1", f.events.next())
        // Events are skipped until the second failure, which shows that the start was tried again;
        // the events are numbered by attempt.
        while (f.events.next() != "serverStartFailed 2") continue
    }

    @Test
    fun `a server that fails to initialize is reported and its process ended`() = Fixture(newServer = {
        object : FakeServer() {
            override fun initialize(params: InitializeParams) = CompletableFuture.failedFuture<InitializeResult>(IllegalStateException("no workspace"))
        }
    }).use { f ->
        f.open()
        val server = f.support.server()
        while (f.events.next() != "serverStartFailed 1") continue
        // Even a failed initialize must end the process; waitFor returns false if it is still
        // alive after 5 seconds.
        assertTrue(server.process.waitFor(5, TimeUnit.SECONDS))
    }

    @Test
    fun `closing the project shuts its servers down`() = Fixture().use { f ->
        val (server, _) = f.start()
        ProjectManager.getInstance().closeAndDispose(f.project)
        // Shutdown must reach the server before exit.
        server.next("shutdown")
        server.next("exit")
        assertEquals("serverTerminated", f.events.next())
    }

    @Test
    fun `a server process that dies is reported as crashed`() = Fixture().use { f ->
        val (server, _) = f.start()
        // Ending the process with code 1 without a shutdown is reported as a crash, and the
        // crashed server's configuration is dropped from the manager.
        server.process.end(1)
        assertEquals("serverCrashed", f.events.next())
        assertTrue(dev.j_a.ide.lsp.api.LanguageServerManager.getInstance(f.project).serverConfigurations().isEmpty())
    }

    @Test
    fun `the restart action restarts every server of the project`() = Fixture().use { f ->
        val (first, _) = f.start()
        // The action needs only the project from its data context; every other key answers null.
        val context = DataContext { if (it == CommonDataKeys.PROJECT.name) f.project else null }
        assertTrue(ActionManager.getInstance().tryToExecute("LanguageServer.RestartServers", context))
        // The old server receives shutdown, then a new fake server receives initialize, and the
        // events follow in that order.
        first.next("shutdown")
        assertEquals("serverTerminated", f.events.next())
        f.support.server().next("initialize")
        assertEquals("beforeServerInitialized", f.events.next())
        assertEquals("serverRestarted", f.events.next())
    }
}
