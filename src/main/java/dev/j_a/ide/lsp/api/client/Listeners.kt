/*
 * Declares two message-bus topics, one for diagnostics that servers push and one for requests to
 * reload what a server showed in the editors. The push-diagnostics listener has two hooks per
 * message, both with empty bodies. The refresh listener is a fun interface, so a lambda can
 * subscribe to it.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Hears the diagnostics servers push. */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}
    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}

/** Hears when what a server showed in the editors must be loaded again. */
fun interface LanguageServerRefreshListener {
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, documentUri: DocumentUri?)

    enum class EditorRefreshReason {
        SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics, TextDocumentPushDiagnostics,
        WorkspaceEdit, CodeActionExecuted,
    }

    companion object {
        @JvmField
        val TOPIC = Topic.create("language server refresh", LanguageServerRefreshListener::class.java)

        /**
         * syncPublisher calls every subscriber on the calling thread before this returns, so all
         * listeners have reacted once publishRefresh is done.
         */
        fun publishRefresh(project: Project, configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) =
            project.messageBus.syncPublisher(TOPIC).refreshRequested(configuration, reason, uri)
    }
}
