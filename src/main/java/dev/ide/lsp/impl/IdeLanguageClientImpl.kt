/*
 * Acts as the IDE side of a language-server connection: it receives server-to-client requests and
 * notifications and turns them into IDE actions. Capability registrations go to a capabilities
 * store, workspace edits run as write commands, diagnostics and refresh requests go out on the
 * project message bus, messages open on the EDT, progress goes through a ProgressReporter, and
 * partial results are handed to per-token server channels. Calls must come in order: initialize
 * supplies the server handle and store, and configure supplies the configuration. Handlers that
 * read the configuration either check isConfigured first or assume configure has already run.
 */
package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.ProgressReporter
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import javax.swing.Icon
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Constructor values are fixed for the client's lifetime; clientCapabilities is consulted only by
 * requireClientFeature, to log server calls this client did not advertise.
 */
internal open class IdeLanguageClientImpl(
    private val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, CancellationListener {

    /**
     * Assigned by initialize; forwardRequest checks isInitialized before use, and dispatchResponse
     * reads it directly.
     */
    private lateinit var server: ServerHandle<out LanguageServer>
    private lateinit var configuration: LanguageServerConfiguration<*>
    /**
     * Written by configure only after configuration is assigned, so a thread that sees true
     * through this volatile read also sees the configuration; handlers test it to avoid touching
     * the lateinit field too early.
     */
    @Volatile
    private var isConfigured = false
    private lateinit var capabilitiesStore: ServerCapabilitiesStore

    /**
     * Holds documents by their clientUri string; a copy-on-write set lets handlers on different
     * threads read without locking, and adding a present URI is a no-op.
     */
    private val managedUris = CopyOnWriteArraySet<String>()

    /**
     * When a progress is cancelled in the IDE, the reporter calls back with the token, and
     * forwardRequest sends the cancel to the server.
     */
    private val progressReporter = ProgressReporter(project) { forwardRequest(it) }

    fun getDescriptor(): LanguageServerDescriptor<*> = descriptor

    fun getCapabilitiesStore(): ServerCapabilitiesStore = this.capabilitiesStore

    /**
     * Only logs an error; the caller carries on handling the message either way.
     */
    private fun requireClientFeature(clientFeature: ClientFeature) {
        if (!clientCapabilities.contains(clientFeature)) {
            LOG.error("Unsupported client feature: " + clientFeature)
        }
    }

    /**
     * Must run before any capability registration or getCapabilitiesStore call, since both fields
     * are lateinit and would throw UninitializedPropertyAccessException otherwise.
     */
    fun initialize(serverHandle: ServerHandle<*>, gson: Gson, provider: DocumentUriProvider) {
        server = serverHandle
        capabilitiesStore = ServerCapabilitiesStoreImpl(gson, provider)
    }

    /**
     * The field is set before the flag so readers gated on isConfigured never see an unassigned
     * configuration. The listener is registered with the configuration's disposable, and each
     * settings change is passed on to notifyConfigurationChanged.
     */
    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
        isConfigured = true
        descriptor.clientConfiguration.addConfigurationListener(this.configuration.disposable) {
            notifyConfigurationChanged(this, configuration, it)
        }
    }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates; any other
     * failure is logged as a warning and swallowed so disposal finishes.
     */
    fun dispose() {
        try {
            progressReporter.dispose()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn("Failed to dispose progress reporter", e)
        }
    }

    /**
     * Matches on the client-form URI string, the same form manage stores.
     */
    override fun isManaged(uri: DocumentUri): Boolean = managedUris.contains(uri.clientUri)

    /**
     * Returns false when the file's URI was already in the set, so a second manage of the same
     * file reports no change.
     */
    override fun manage(file: VirtualFile): Boolean {
        val uri = configuration.uriFromClient(file)
        return managedUris.add(uri.clientUri)
    }

    /**
     * Returns false and logs a warning when the URI was never added, for example after a duplicate
     * unmanage.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val present = managedUris.remove(uri.clientUri)
        if (!present) LOG.warn("Document was not managed: " + uri)
        return present
    }

    /**
     * The id is passed to the progress reporter, which cancels the progress it tracks under that
     * id.
     */
    override fun requestCancelled(id: Either<String, Int>) {
        LOG.debug("Request cancelled by server: " + id)
        progressReporter.cancel(id)
    }

    /**
     * Registrations are applied one by one in the order the server sent them.
     */
    override suspend fun registerCapability(params: RegistrationParams) {
        params.registrations.forEach { getCapabilitiesStore().register(it) }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        params.unregisterations.forEach { getCapabilitiesStore().unregister(it) }
    }

    /**
     * Refuses with a false response if not configured. The edit runs inside one write command
     * titled by the server's label, or a bundled fallback. A WorkspaceEditException becomes a
     * false response carrying its message; other exceptions propagate to the caller. After success
     * all documents are committed on the EDT, so PSI reflects the edited text before the server
     * gets its reply.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!isConfigured) {
            LOG.error("workspace/applyEdit received before the server was configured")
            return ApplyWorkspaceEditResponse(false)
        }
        val name = params.label ?: LanguageServerMessageBundle.i18n("lsp.applyEdit.command")
        try {
            writeCommandAction(project, name) {
                WorkspaceEditApplier.apply(configuration, params.edit)
            }
        } catch (e: WorkspaceEditException) {
            WorkspaceEditApplier.handleError(null, e)
            return ApplyWorkspaceEditResponse(false).apply { failureReason = e.message }
        }
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    /**
     * Telemetry events are accepted and dropped.
     */
    override fun telemetryEvent(params: Any?) {
    }

    /**
     * Listeners receive the diagnostics, then an editor refresh is published for the URI converted
     * from server form. The finally block runs afterReceivedPushDiagnostics even if either step
     * throws, so listeners always get the closing call.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!isConfigured) {
            LOG.error("publishDiagnostics received before the server was configured")
            return
        }
        val publisher = project.messageBus
            .syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        try {
            publisher.receivedPushDiagnostics(configuration, params)
            dispatchRefresh(
                EditorRefreshReason.TextDocumentPushDiagnostics,
                configuration.uriFromServer(params.uri)
            )
        } finally {
            publisher.afterReceivedPushDiagnostics(configuration, params)
        }
    }

    /**
     * The descriptor's UI support picks how to show the message; Suppressed returns before any UI
     * work. The title falls back to a bundled string when unconfigured or the server gave no name,
     * and the UI runs on the EDT.
     */
    override suspend fun showMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug("showMessage: type=" + params.type + ", message=" + params.message)
        val uiSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val displayType = uiSupport.getMessageType(params)
        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        val title = (if (isConfigured) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n("lsp.showMessage.title")
        withContext(Dispatchers.EDT) {
            uiSupport.showMessage(project, params, displayType, title) { iconFor(it) }
        }
    }

    /**
     * Returns null without a dialog in unit test mode. With no actions a plain dialog is shown and
     * null returned. Otherwise the chosen button index maps back to its action: with actions [Yes,
     * No], picking No gives index 1 and returns No, while closing the dialog gives -1 and
     * getOrNull yields null. Index 0 is the default button.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null
        val serverName = (if (isConfigured) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n("lsp.showMessageRequest.title")
        return withContext(Dispatchers.EDT) {
            val actions = params.actions.orEmpty()
            val icon = iconFor(params.type)
            if (actions.isEmpty()) {
                Messages.showMessageDialog(project, params.message, serverName, icon)
                null
            } else {
                val choice = Messages.showDialog(
                    project, params.message, serverName,
                    actions.map { it.title }.toTypedArray(), 0, icon
                )
                actions.getOrNull(choice)
            }
        }
    }

    /**
     * Runs wholly on the EDT. An unknown URI yields false. The caret offset comes from the
     * selection start through the configured position encoding; with no selection or no document
     * it is -1, so the file opens without a set position. A missing takeFocus counts as false.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult = withContext(Dispatchers.EDT) {
        val uri = configuration.uriFromServer(params.uri)
        val file = VirtualFileManager.getInstance().findFileByUrl(uri.clientUri)
        if (file == null) ShowDocumentResult(false)
        else {
            val offset = params.selection?.let { selection ->
                FileDocumentManager.getInstance().getDocument(file)?.let { configuration.positionEncoding.positionToOffset(it, selection.start) }
            }
            OpenFileDescriptor(project, file, offset ?: -1).navigate(params.takeFocus ?: false)
            ShowDocumentResult(true)
        }
    }

    /**
     * mapNotNull drops any folder the factory returns null for, so the list may be shorter than
     * the folders found.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        return descriptor.workspaceFolders.findWorkspaceFolders(project).mapNotNull { file ->
            WorkspaceFolderFactory.createWorkspaceFolder(file, configuration)
        }
    }

    /**
     * The result keeps the same size and order as the requested items, one value per item, as the
     * server matches them by position.
     */
    override suspend fun configuration(configurationParams: ConfigurationParams): List<Any> {
        val clientSettings = descriptor.clientConfiguration
        return configurationParams.items.mapTo(ArrayList(configurationParams.items.size)) { item ->
            clientSettings.getConfigurationValue(item)
        }
    }

    /**
     * Logs an error if the client never advertised workDoneProgressCreate, then registers the
     * token with the reporter.
     */
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressReporter.createProgress(params.token)
    }

    /**
     * A Left value is work-done progress and a Right value is a partial result; a null token
     * throws IllegalArgumentException in either case. A null cancellable counts as false, and
     * unknown progress kinds are ignored.
     */
    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)
            val id = params.token ?: throw IllegalArgumentException("work done progress token must not be null")
            when (val value = params.value.left) {
                is WorkDoneProgressBegin -> {
                    progressReporter.beginProgress(id, value.title, value.message, value.cancellable == true, value.percentage)
                }
                is WorkDoneProgressReport -> {
                    progressReporter.reportProgress(id, value.message, value.cancellable == true, value.percentage)
                }
                is WorkDoneProgressEnd -> {
                    progressReporter.endProgress(id, value.message)
                }
                else -> {}
            }
        } else if (params.value.isRight) {
            val id = params.token ?: throw IllegalArgumentException("partial result token must not be null")
            dispatchResponse(id, params.value.right)
        }
    }

    /**
     * Skipped once the project is disposed, since its message bus is no longer usable.
     */
    override suspend fun logMessage(params: MessageParams) {
        if (project.isDisposed) return
        project.messageBus
            .syncPublisher(LanguageServerLogMessageListener.TOPIC)
            .logMessage(descriptor, params)
    }

    override fun logTrace(params: LogTraceParams) {
        if (project.isDisposed) return
        project.messageBus
            .syncPublisher(LanguageServerLogMessageListener.TOPIC)
            .logTraceMessage(descriptor, params)
    }

    /**
     * Each refresh request below passes a null URI, so the refresh is not tied to one document.
     */
    override suspend fun refreshSemanticTokens() {
        dispatchRefresh(EditorRefreshReason.SemanticTokens, null)
    }

    override suspend fun refreshCodeLenses() {
        dispatchRefresh(EditorRefreshReason.CodeLenses, null)
    }

    override suspend fun refreshInlayHints() {
        dispatchRefresh(EditorRefreshReason.InlayHints, null)
    }

    override suspend fun refreshInlineValues() {
        // Inline value refreshes are published under the InlayValues reason.
        dispatchRefresh(EditorRefreshReason.InlayValues, null)
    }

    override suspend fun refreshDiagnostics() {
        dispatchRefresh(EditorRefreshReason.WorkspaceDiagnostics, null)
    }

    /**
     * Returns null until configure has run.
     */
    fun serverOf(): SuspendingLanguageServer<*>? = if (isConfigured) configuration.server else null

    fun refreshEditors(reason: EditorRefreshReason) = dispatchRefresh(reason, null)

    /**
     * The assert only fires with JVM assertions enabled; without them an unconfigured call fails
     * on the lateinit read instead. Disposed projects are skipped.
     */
    private fun dispatchRefresh(reason: EditorRefreshReason, uri: DocumentUri?) {
        assert(isConfigured) { "configuration not initialized" }
        if (project.isDisposed) return
        LanguageServerRefreshListener.publishRefresh(project, configuration, reason, uri)
    }

    /**
     * Partial results are routed by progress token to the channel the server handle keeps for that
     * request; an unknown token is logged and dropped.
     */
    private fun dispatchResponse(id: Either<String, Int>, data: Any?) {
        val channelProvider = server.channels[id]
        if (channelProvider == null) {
            if (LOG.isDebugEnabled)
                LOG.debug("No partial result channel for token " + id)
            return
        }
        // A null or empty array is treated as the end of the stream, so the channel is closed
        // rather than fed.
        if (data == null || data is JsonArray && data.isEmpty) {
            LOG.debug("Empty partial result, closing channel " + id)
            channelProvider.serverScope.launch { channelProvider.closeChannel() }
            return
        }
        // With assertions disabled, a non-array value fails at the cast below with a
        // ClassCastException instead.
        assert(data is JsonArray) { "partial result must be a JsonArray" }

        data as JsonArray
        // Delivery is launched in the server scope, so this notification handler returns without
        // waiting for the channel.
        channelProvider.serverScope.launch {
            channelProvider.refresh(this@IdeLanguageClientImpl, data)
        }
    }

    companion object {

        private val LOG = Logger.getInstance("#dev.ide.lsp.impl.IdeLanguageClientImpl")

        /**
         * Error and Warning get their own icons; every other type, Info and Log included, uses the
         * information icon.
         */
        private fun iconFor(type: MessageType): Icon = when (type) {
            MessageType.Error -> AllIcons.General.Error
            MessageType.Warning -> AllIcons.General.Warning
            else -> AllIcons.General.Information
        }

        /**
         * Declared as an extension in the companion so it can reach private members. It warns and
         * returns when the server or configuration is not set, because a cancel cannot be sent
         * yet. Otherwise it launches the window/workDoneProgress/cancel request in the server's
         * scope.
         */
        private fun IdeLanguageClientImpl.forwardRequest(id: Either<String, Int>) {
            if (!this::server.isInitialized || !isConfigured) {
                LOG.warn("Server not initialized, cannot cancel progress " + id)
                return
            }
            server.serverScope.launch {
                configuration.sendRequest { cancelProgress(WorkDoneProgressCancelParams(id)) }
            }
        }

        /**
         * Checks server and client support through the client's current configuration and sends
         * nothing when either side lacks didChangeConfiguration. Otherwise it sends the new
         * settings as they are, logging with the configuration the listener was created with.
         */
        private inline fun notifyConfigurationChanged(
            ide: IdeLanguageClientImpl,
            configuration: LanguageServerConfiguration<*>,
            settings: Any?,
        ) {
            if (!ide.configuration.isSupported(
                    owner = null,
                    ServerFeatures.Workspace.didChangeConfiguration,
                    ClientFeatures.Workspace.didChangeConfiguration,
                )
            ) {
                return
            }
            configuration.logger.debug("Sending workspace/didChangeConfiguration")
            ide.configuration.sendRequest {
                workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings))
            }
        }
    }
}
