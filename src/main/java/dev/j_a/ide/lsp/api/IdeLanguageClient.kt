/*
 * Declares what a language server may call on the IDE: tracking of opened documents by URI, and
 * the LSP server-to-client requests and notifications, typed with lsp4j parameters. Most calls
 * suspend. Telemetry, progress notifications, traces and the document-tracking calls are plain
 * functions and need no coroutine.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

/** The IDE's side of the conversation with a language server: what the server may ask of the client. */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    /** Whether the document was opened on the server. */
    fun isManaged(uri: DocumentUri): Boolean
    /**
     * manage takes a file, while isManaged and unmanage take a DocumentUri, so a caller that wants
     * to unmanage a file needs its URI form.
     */
    fun manage(file: VirtualFile): Boolean
    fun unmanage(uri: DocumentUri): Boolean

    /**
     * This is LSP dynamic registration: the server adds or removes capabilities after initialize,
     * so capability checks can change while the server runs.
     */
    suspend fun registerCapability(params: RegistrationParams)
    suspend fun unregisterCapability(params: UnregistrationParams)
    /**
     * The returned response tells the server whether the workspace edit was applied.
     */
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    fun telemetryEvent(params: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    /**
     * The result is the action the user picked, or null when none was picked.
     */
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun workspaceFolders(): List<WorkspaceFolder>
    /**
     * In LSP the answer holds one entry per requested item, in the same order, so its size must
     * match the items in configurationParams.
     */
    suspend fun configuration(configurationParams: ConfigurationParams): List<Any?>
    /**
     * In LSP the server creates a progress token here before it sends notifyProgress updates
     * carrying that token.
     */
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    fun notifyProgress(params: ProgressParams)
    suspend fun logMessage(params: MessageParams)
    fun logTrace(params: LogTraceParams)
    /**
     * These refresh requests carry no parameters and apply to every open document of the server.
     */
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlineValues()
    suspend fun refreshDiagnostics()
}
