/*
 * Runs the life of each language server in the project. ensureServerStarted and
 * ensureServerRestart claim an id in the starting set, then launch a coroutine. That coroutine
 * spawns the process, wires an lsp4j launcher to it and builds a LanguageServerInstance.
 * startServers then initializes the instance, hooks up document sync and moves it from starting to
 * running. A failed start goes into failed with its attempt number and is emitted on eventFlow,
 * whose emissions end in retryFailedStarts. stop marks the instance as stopping before the process
 * ends, so the exit callback does not treat the exit as a crash.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import dev.ide.lsp.features.documentSynchronization.FullSyncDocumentChangeListener
import dev.ide.lsp.features.documentSynchronization.IncrementalSyncDocumentChangeListener
import dev.ide.lsp.features.documentSynchronization.LanguageServerEditorListener
import dev.j_a.ide.lsp.api.files.LanguageServerFilesService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The language servers of a project: starts a server once for each descriptor, initializes it, restarts and
 * stops it, and publishes each step on [LanguageServerManagerListener.TOPIC]. A start that fails is tried again,
 * up to [MAX_START_ATTEMPTS] times, once no other start failed for three seconds.
 */
internal class LanguageServerManagerImpl(val project: Project) : LanguageServerManager, Disposable {
    /**
     * Starts, restarts and the retry collector all run as coroutines in this project-level scope.
     */
    private val scope = LifecycleService.projectScope(project)
    /**
     * Holds only servers that finished initialization; crashed and stop remove an entry only while
     * it still maps to the same instance.
     */
    private val running = ConcurrentHashMap<LanguageServerConfigurationId, LanguageServerInstance>()
    /**
     * Ids with a start or restart in progress; add returning false is the gate that keeps a second
     * start of the same id from launching.
     */
    private val starting = ConcurrentHashMap.newKeySet<LanguageServerConfigurationId>()
    /**
     * Counts the processes launched per id, restarts and retries included; entries are never
     * removed, so the second launch of an id gets 2.
     */
    private val startCounts = ConcurrentHashMap<LanguageServerConfigurationId, Int>()
    /**
     * The last failed attempt number per id, with the descriptor needed to try again;
     * retryFailedStarts takes entries out.
     */
    private val failed = ConcurrentHashMap<LanguageServerConfigurationId, Pair<LanguageServerDescriptor<*>, Int>>()

    /** Tells of failed starts, to try them again. */
    val eventFlow = MutableSharedFlow<LanguageServerConfigurationId>(replay = 1, extraBufferCapacity = 64)

    /**
     * Looked up on each use; a sync publisher calls the listeners on the calling thread before it
     * returns.
     */
    private val publisher get() = project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)

    init {
        scope.launch(block = debouncedCollectTask(this))
    }

    /**
     * Joins the descriptor name and the project's location hash, so two descriptors with the same
     * name in one project share one id.
     */
    private fun idOf(descriptor: LanguageServerDescriptor<*>) = LanguageServerConfigurationId("${descriptor.name}@${project.locationHash}")

    /**
     * Returns a copy, so callers can iterate while servers start or stop.
     */
    override fun serverConfigurations(): Collection<LanguageServerConfiguration<*>> = running.values.toList()

    override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        running.values.filter(predicate)

    override fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? = running[id]

    override fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
        val id = idOf(descriptor)
        // Does nothing while the server runs or another start holds the id; startServers clears
        // the starting entry on success, and start clears it on failure.
        if (running.containsKey(id) || !starting.add(id)) return
        scope.launch { start(descriptor, 1) }
    }

    override fun ensureServerRestart(configuration: LanguageServerConfiguration<*>) {
        // The cast throws for any configuration this manager did not create.
        val instance = configuration as LanguageServerInstance
        // A restart asked for while a start of the same id is in progress is ignored.
        if (!starting.add(instance.id)) return
        scope.launch {
            // The stop finishes before the new start, and the new start counts its attempts from 1
            // again.
            stop(instance)
            start(instance.descriptor, 1)
        }
    }

    /** Retries the starts that failed. */
    fun retryFailedStarts() {
        // Iterates a copy of the keys because entries are removed in the loop; remove returning
        // null skips an id another caller already took.
        for (id in failed.keys.toList()) {
            val (descriptor, attempt) = failed.remove(id) ?: continue
            // If the id is already starting, its failed entry is still removed and no new attempt
            // is made.
            if (starting.add(id)) scope.launch { start(descriptor, attempt + 1) }
        }
    }

    private suspend fun CoroutineScope.start(descriptor: LanguageServerDescriptor<*>, attempt: Int) {
        val id = idOf(descriptor)
        try {
            val instance = launch(descriptor, id)
            startServersAction(listOf(instance))(this)
        } catch (e: Exception) {
            descriptor.serverSupport.logger.warn("Could not start ${descriptor.name}", e)
            // Releases the id before the failure task runs, so a later ensureServerStarted can
            // start it again.
            starting.remove(id)
            serverStartFailedTask(this@LanguageServerManagerImpl, descriptor, attempt, e)(this)
            // With MAX_START_ATTEMPTS at 3, failures of attempts 1 and 2 are queued for retry; a
            // failure of attempt 3 is only reported.
            if (attempt < MAX_START_ATTEMPTS) {
                failed[id] = descriptor to attempt
                eventFlow.emit(id)
            }
        }
    }

    /** Starts the server process and connects a client to it. */
    private fun launch(descriptor: LanguageServerDescriptor<*>, id: LanguageServerConfigurationId): LanguageServerInstance {
        // merge inserts 1 or adds 1 atomically and returns the new count.
        val startCount = startCounts.merge(id, 1, Int::plus)!!
        val process = descriptor.startProcess()
        // A daemon thread drains stderr into the debug log, so the process does not stall on a
        // full error pipe; the thread ends when the stream closes.
        thread(isDaemon = true, name = "${descriptor.name} stderr") {
            process.errorStream.bufferedReader().forEachLine { descriptor.serverSupport.logger.debug(it) }
        }
        val clientCapabilities = descriptor.createClientCapabilities()
        val client = IdeLanguageClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
        val serverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        var jsonHandler: MessageJsonHandler? = null
        // The builder is subclassed only to capture the JSON handler it creates, so the instance
        // keeps the Gson that decodes this server's messages.
        val launcher = object : Launcher.Builder<LanguageServer>() {
            override fun createJsonHandler() = super.createJsonHandler().also { jsonHandler = it }
        }
            .setLocalService(LanguageClientAdapter(client, serverScope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // Listening begins here, before startServers sends initialize.
        launcher.startListening()
        val gson = jsonHandler!!.gson
        val uriProvider = DocumentUriProviderImpl(descriptor)
        val params = InitializeParams().apply {
            // Sends the IDE's own process id, as the LSP initialize request defines.
            processId = ProcessHandle.current().pid().toInt()
            clientInfo = ClientInfo("IntelliJ LSP client")
            capabilities = clientCapabilities
            initializationOptions = descriptor.initializationOptions
        }
        // The instance is built before the workspace folders because createWorkspaceFolder takes
        // it to turn folder paths into server URIs.
        val instance = LanguageServerInstance(
            project, descriptor, id, process, client, clientCapabilities,
            IdeLanguageServerAdapter(launcher.remoteProxy, serverScope), params, startCount, gson, uriProvider,
        )
        params.workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project)
            .mapNotNull { WorkspaceFolderFactory.createWorkspaceFolder(it, instance) }
        @Suppress("DEPRECATION")
        params.rootUri = params.workspaceFolders.firstOrNull()?.uri
        client.initialize(instance, gson, uriProvider)
        return instance
    }

    /** Initializes the servers and publishes that they started. */
    suspend fun startServers(servers: List<ServerHolder<LanguageServer>>) {
        // Holders of any other type are skipped.
        for (instance in servers.filterIsInstance<LanguageServerInstance>()) {
            publisher.beforeServerInitialized(instance.descriptor, instance.id.id, instance.serverScope, instance.gson)
            try {
                instance.client.configure(instance)
                instance.initialized(initializeLambda(instance, instance.initializeParameters))
            } catch (e: Exception) {
                dispose(instance)
                instance.process.destroy()
                throw e
            }
            connectDocuments(instance)
            // running is set before starting is cleared, so there is no moment when the id is in
            // neither set and ensureServerStarted could launch a duplicate.
            running[instance.id] = instance
            starting.remove(instance.id)
            // Any later exit goes to crashed, which ignores exits caused by stop.
            instance.process.onExit().thenRun { crashed(instance) }
            serverStartedTask(instance.startCount, publisher, instance)(instance.serverScope)
        }
    }

    /** Keeps the documents of the project's editors in sync with the server while it runs. */
    private fun connectDocuments(instance: LanguageServerInstance) {
        // Every subscription and listener is tied to instance.disposable, so disposing it detaches
        // them all.
        project.messageBus.connect(instance.disposable)
            .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, LanguageServerEditorListener(instance))
        val multicaster = EditorFactory.getInstance().eventMulticaster
        multicaster.addDocumentListener(IncrementalSyncDocumentChangeListener(instance), instance.disposable)
        multicaster.addDocumentListener(FullSyncDocumentChangeListener(instance), instance.disposable)
        // Files that are already open get didOpen now, since the editor listener only hears of
        // files opened afterwards.
        for (file in FileEditorManager.getInstance(project).openFiles) {
            LanguageServerFilesService.getInstance(project).sendDidOpen(file, instance)
        }
    }

    private fun crashed(instance: LanguageServerInstance) {
        // Publishes nothing for exits caused by stop, or for an instance no longer mapped in
        // running, such as one a restart replaced.
        if (instance.stopping || !running.remove(instance.id, instance)) return
        dispose(instance)
        publisher.serverCrashed(instance.descriptor, instance.id.id)
    }

    /** Sends `shutdown`, then `exit`, and ends the process if it does not end by itself. */
    private suspend fun stop(instance: LanguageServerInstance) {
        // Set first, so the exit callback treats the coming process end as a stop.
        instance.stopping = true
        running.remove(instance.id, instance)
        // Shutdown and exit share one 5000 ms limit, and their errors are swallowed so the steps
        // below still run.
        withTimeoutOrNull(SHUTDOWN_TIMEOUT_MS) {
            runCatching {
                shutdownLambda(instance)
                instance.server.exit()
            }
        }
        // The process then gets up to another 5000 ms to end by itself before it is destroyed.
        if (!instance.process.waitFor(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) instance.process.destroy()
        dispose(instance)
        publisher.serverTerminated(instance.descriptor, instance.id.id)
    }

    /**
     * Shared by failed initialization, crash and stop: it closes the client, cancels the server's
     * coroutines and releases the disposable.
     */
    private fun dispose(instance: LanguageServerInstance) {
        instance.client.dispose()
        instance.serverScope.cancel()
        Disposer.dispose(instance.disposable)
    }

    /** The project closes: all servers stop. */
    override fun dispose() = runBlocking {
        // All servers stop in parallel, and runBlocking holds the disposing thread until every
        // stop has finished.
        running.values.map { async { stop(it) } }.awaitAll()
        // dispose has to return Unit, not the list that awaitAll gives.
        Unit
    }

    companion object {
        const val MAX_START_ATTEMPTS = 3
        private const val SHUTDOWN_TIMEOUT_MS = 5000L
    }
}

/** Retries the failed starts once the manager's events have calmed down. */
internal class EventFlowCollector(private val manager: LanguageServerManagerImpl) : FlowCollector<LanguageServerConfigurationId> {
    /**
     * Ignores the emitted id; each emission retries every queued failure.
     */
    override suspend fun emit(value: LanguageServerConfigurationId) = manager.retryFailedStarts()
}
