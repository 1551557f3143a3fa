package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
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

internal open class IdeLanguageClientImpl(
    private val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, CancellationListener {

    private lateinit var server: ServerHandle<out LanguageServer>
    private lateinit var configuration: LanguageServerConfiguration<*>
    private lateinit var capabilitiesStore: ServerCapabilitiesStore

    private val managedUris = CopyOnWriteArraySet<String>()

    private val progressReporter = ProgressReporter(project) { forwardRequest(it) }

    fun getDescriptor(): LanguageServerDescriptor<*> = descriptor

    fun getCapabilitiesStore(): ServerCapabilitiesStore = this.capabilitiesStore

    private fun requireClientFeature(clientFeature: ClientFeature) {
        if (!clientCapabilities.contains(clientFeature)) {
            LOG.error(decrypt(12341, 25022) + clientFeature)
        }
    }

    fun initialize(serverHandle: ServerHandle<*>, gson: Gson, provider: DocumentUriMapper) {
        server = serverHandle
        capabilitiesStore = ServerCapabilitiesStoreImpl(gson, provider)
    }

    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
        val clientSettings = descriptor.clientConfiguration
        clientSettings.addConfigurationListener(this.configuration.disposable) {
            notifyConfigurationChanged(this, configuration, it)
        }
    }

    fun dispose() {
        try {
            progressReporter.dispose()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decrypt(12351, -12968), e)
        }
    }

    override fun isManaged(uri: DocumentUri): Boolean = managedUris.contains(uri.clientUri)

    override fun manage(file: VirtualFile): Boolean {
        val uri = configuration.uriFromClient(file)
        return managedUris.add(uri.clientUri)
    }

    override fun unmanage(uri: DocumentUri): Boolean {
        val present = managedUris.remove(uri.clientUri)
        if (!present) LOG.warn(decrypt(12339, -21624) + uri)
        return present
    }

    override fun requestCancelled(id: Either<String, Int>) {
        LOG.debug(decrypt(12338, 5094) + id)
        progressReporter.cancel(id)
    }

    override suspend fun registerCapability(params: RegistrationParams) {
        params.registrations.forEach { getCapabilitiesStore().register(it) }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        params.unregisterations.forEach { getCapabilitiesStore().unregister(it) }
    }

    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decrypt(12326, 32616))
            return ApplyWorkspaceEditResponse(false)
        }
        val name = params.label ?: LanguageServerMessageBundle.i18n(decrypt(12350, 8275))
        try {
            writeCommandAction(project, name) {
                WorkspaceEditApplier.apply(configuration, params.edit)
            }
        } catch (e: WorkspaceEditException) {
            WorkspaceEditApplier.handleError(null, e)
        }
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(ob: Any?) {
    }

    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!this::configuration.isInitialized) {
            LOG.error(decrypt(12340, 15693))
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

    override suspend fun showMessage(params: MessageParams) {
        val logger = descriptor.serverSupport.logger
        val type = params.type
        val message = params.message
        logger.debug(decrypt(12320, 18997) + type + decrypt(12337, 31884) + message)
        val uiSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val displayType = uiSupport.getMessageType(params)
        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        val title = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(12345, 6778))
        withContext(Dispatchers.EDT) {
            uiSupport.showMessage(project, params, displayType, title) { iconFor(it) }
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null
        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decrypt(12342, 4517))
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

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult = withContext(Dispatchers.EDT) {
        val uri = configuration.uriFromServer(params.uri)
        val file = VirtualFileManager.getInstance().findFileByUrl(uri.clientUri)
        if (file == null) ShowDocumentResult(false)
        else {
            OpenFileDescriptor(project, file).navigate(params.takeFocus ?: false)
            ShowDocumentResult(true)
        }
    }

    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        val folders = descriptor.workspaceFolders.findWorkspaceFolders(project)
        return folders.mapNotNull { file ->
            WorkspaceFolderFactory.createWorkspaceFolder(file, configuration)
        }
    }

    override suspend fun configuration(configurationParams: ConfigurationParams): List<Any> {
        val clientSettings = descriptor.clientConfiguration
        return configurationParams.items.mapTo(ArrayList(configurationParams.items.size)) { item ->
            clientSettings.getConfigurationValue(item)
        }
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressReporter.createProgress(params.token)
    }

    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)
            val id = params.token ?: throw IllegalArgumentException(decrypt(12349, -24456))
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
            val id = params.token ?: throw IllegalArgumentException(decrypt(12343, 3439))
            val value = params.value.right
            dispatchResponse(id, value)
        }
    }

    override suspend fun logMessage(params: MessageParams) {
        if (project.isDisposed) return
        project.messageBus
            .syncPublisher(LanguageServerLogMessageListener.TOPIC)
            .logMessage(params)
    }

    override fun logTrace(params: LogTraceParams) {
        if (project.isDisposed) return
        project.messageBus
            .syncPublisher(LanguageServerLogMessageListener.TOPIC)
            .logTraceMessage(params)
    }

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
        dispatchRefresh(EditorRefreshReason.InlayValues, null)
    }

    override suspend fun refreshDiagnostics() {
        dispatchRefresh(EditorRefreshReason.WorkspaceDiagnostics, null)
    }

    private fun dispatchRefresh(reason: EditorRefreshReason, uri: DocumentUri?) {
        assert(this::configuration.isInitialized) { decrypt(12348, -25337) }
        if (project.isDisposed) return
        LanguageServerRefreshListener.publishRefresh(project, configuration, reason, uri)
    }

    private fun dispatchResponse(id: Either<String, Int>, data: Any?) {
        val channelProvider = server.channels[id]
        if (channelProvider == null) {
            if (LOG.isDebugEnabled)
                LOG.debug(decrypt(12346, -15754) + id)
            return
        }
        if (data == null || data is JsonArray && data.isEmpty) {
            LOG.debug(decrypt(12347, 6327) + id)
            channelProvider.serverScope.launch { channelProvider.closeChannel() }
            return
        }
        assert(data is JsonArray) { decrypt(12336, 6629) }

        data as JsonArray
        channelProvider.serverScope.launch {
            channelProvider.refresh(this@IdeLanguageClientImpl, data)
        }
    }

    companion object {

        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(23)
            var count = 0
            // Each packed table holds length-prefixed chunks; the length of the first chunk is given.
            for ((packed, firstLength, key) in listOf(Triple("", 28, 112), Triple("", 16, 16))) {
                var position = -1
                var length = firstLength
                do {
                    position++
                    val chars = packed.substring(position, position + length).toCharArray()
                    for (index in chars.indices) {
                        chars[index] = (chars[index].code xor (key xor chunkMask(index % 7))).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    position += length
                    if (position < packed.length) length = packed[position].code
                } while (position < packed.length)
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(23)
        }

        private val LOG = Logger.getInstance(decrypt(12325, -3738))

        private fun chunkMask(slot: Int): Int = when (slot) {
            0 -> 1; 1 -> 110; 2 -> 85; 3 -> 26; 4 -> 107; 5 -> 9
            else -> 48
        }

        private fun substitution(value: Int): Int = when (value) {
            0 -> 173; 1 -> 238; 2 -> 125; 3 -> 171; 4 -> 29; 5 -> 146; 6 -> 39; 7 -> 228
            8 -> 38; 9 -> 201; 10 -> 160; 11 -> 239; 12 -> 222; 13 -> 5; 14 -> 174; 15 -> 169
            16 -> 226; 17 -> 75; 18 -> 114; 19 -> 17; 20 -> 87; 21 -> 82; 22 -> 151; 23 -> 143
            24 -> 59; 25 -> 172; 26 -> 99; 27 -> 116; 28 -> 62; 29 -> 210; 30 -> 76; 31 -> 77
            32 -> 42; 33 -> 71; 34 -> 152; 35 -> 81; 36 -> 55; 37 -> 115; 38 -> 166; 39 -> 1
            40 -> 156; 41 -> 213; 42 -> 107; 43 -> 159; 44 -> 157; 45 -> 28; 46 -> 189; 47 -> 84
            48 -> 252; 49 -> 180; 50 -> 211; 51 -> 229; 52 -> 110; 53 -> 161; 54 -> 94; 55 -> 250
            56 -> 199; 57 -> 197; 58 -> 214; 59 -> 225; 60 -> 119; 61 -> 41; 62 -> 2; 63 -> 4
            64 -> 154; 65 -> 9; 66 -> 13; 67 -> 25; 68 -> 207; 69 -> 205; 70 -> 185; 71 -> 10
            72 -> 53; 73 -> 51; 74 -> 56; 75 -> 191; 76 -> 247; 77 -> 164; 78 -> 20; 79 -> 109
            80 -> 145; 81 -> 233; 82 -> 204; 83 -> 127; 84 -> 63; 85 -> 113; 86 -> 74; 87 -> 102
            88 -> 179; 89 -> 234; 90 -> 36; 91 -> 98; 92 -> 200; 93 -> 223; 94 -> 242; 95 -> 91
            96 -> 54; 97 -> 150; 98 -> 206; 99 -> 31; 100 -> 27; 101 -> 43; 102 -> 165; 103 -> 208
            104 -> 95; 105 -> 37; 106 -> 8; 107 -> 48; 108 -> 32; 109 -> 79; 110 -> 60; 111 -> 131
            112 -> 237; 113 -> 215; 114 -> 183; 115 -> 47; 116 -> 96; 117 -> 193; 118 -> 100; 119 -> 175
            120 -> 133; 121 -> 194; 122 -> 128; 123 -> 22; 124 -> 86; 125 -> 7; 126 -> 162; 127 -> 23
            128 -> 67; 129 -> 117; 130 -> 167; 131 -> 245; 132 -> 244; 133 -> 231; 134 -> 104; 135 -> 108
            136 -> 135; 137 -> 34; 138 -> 70; 139 -> 35; 140 -> 196; 141 -> 134; 142 -> 97; 143 -> 33
            144 -> 243; 145 -> 80; 146 -> 188; 147 -> 121; 148 -> 120; 149 -> 203; 150 -> 176; 151 -> 112
            152 -> 3; 153 -> 187; 154 -> 140; 155 -> 14; 156 -> 241; 157 -> 18; 158 -> 122; 159 -> 235
            160 -> 220; 161 -> 137; 162 -> 89; 163 -> 92; 164 -> 236; 165 -> 148; 166 -> 246; 167 -> 66
            168 -> 45; 169 -> 177; 170 -> 57; 171 -> 254; 172 -> 69; 173 -> 19; 174 -> 58; 175 -> 126
            176 -> 129; 177 -> 88; 178 -> 123; 179 -> 90; 180 -> 158; 181 -> 192; 182 -> 103; 183 -> 15
            184 -> 142; 185 -> 124; 186 -> 139; 187 -> 72; 188 -> 184; 189 -> 182; 190 -> 136; 191 -> 105
            192 -> 249; 193 -> 16; 194 -> 138; 195 -> 202; 196 -> 168; 197 -> 212; 198 -> 186; 199 -> 216
            200 -> 0; 201 -> 230; 202 -> 132; 203 -> 217; 204 -> 178; 205 -> 190; 206 -> 149; 207 -> 198
            208 -> 24; 209 -> 52; 210 -> 195; 211 -> 101; 212 -> 111; 213 -> 240; 214 -> 153; 215 -> 255
            216 -> 12; 217 -> 49; 218 -> 21; 219 -> 65; 220 -> 26; 221 -> 248; 222 -> 73; 223 -> 6
            224 -> 163; 225 -> 118; 226 -> 232; 227 -> 61; 228 -> 227; 229 -> 141; 230 -> 30; 231 -> 147
            232 -> 181; 233 -> 85; 234 -> 40; 235 -> 93; 236 -> 46; 237 -> 251; 238 -> 224; 239 -> 64
            240 -> 106; 241 -> 50; 242 -> 218; 243 -> 221; 244 -> 253; 245 -> 144; 246 -> 130; 247 -> 155
            248 -> 219; 249 -> 44; 250 -> 209; 251 -> 83; 252 -> 78; 253 -> 11; 254 -> 68
            else -> 170
        }

        // Decodes a packed string on first use and caches the result.
        private fun decrypt(id: Int, seed: Int): String {
            val slot = (id xor 0x3035) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val offset = substitution(chars[0].code and 0xff)
                var evenKey = (seed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = ((seed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }

        private fun iconFor(type: MessageType): Icon = when (type) {
            MessageType.Error -> AllIcons.General.Error
            MessageType.Warning -> AllIcons.General.Warning
            else -> AllIcons.General.Information
        }

        private fun IdeLanguageClientImpl.forwardRequest(id: Either<String, Int>) {
            if (!this::server.isInitialized) {
                LOG.warn(decrypt(12321, 1372) + id)
                return
            }
            server.serverScope.launch {
                configuration.sendRequest { cancelProgress(WorkDoneProgressCancelParams(id)) }
            }
        }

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
            configuration.logger.debug(decrypt(12324, 31877))
            ide.configuration.sendRequest {
                workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings))
            }
        }
    }
}
