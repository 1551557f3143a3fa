package dev.ide.lsp.features.diagnostics

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.EditorRefreshHandler
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Keeps the diagnostics a server pushes for the annotator, and has the editors annotated again when a server pushed
 * diagnostics, asked for its diagnostics to be pulled again (`workspace/diagnostic/refresh`) or ran a code action.
 */
class LanguageServerDiagnosticsListener(private val project: Project) : LanguageServerPushDiagnosticsListener, LanguageServerRefreshListener {
    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        val file = configuration.findFile(configuration.uriFromServer(params.uri)) ?: return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        val id = configuration.uriFromClient(file).asVersionedIdentifier(document)
        // The diagnostics belong to the version the server names, when it names one.
        params.version?.let { id.version = it }
        LanguageServerDiagnosticsAnnotatorCache.update(configuration, DiagnosticsWithCodeActions(id, params.diagnostics))
    }

    override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, documentUri: DocumentUri?) {
        if (reason in REFRESH_REASONS) EditorRefreshHandler.refresh(project, configuration, documentUri)
    }

    private companion object {
        val REFRESH_REASONS = setOf(
            EditorRefreshReason.TextDocumentPushDiagnostics,
            EditorRefreshReason.WorkspaceDiagnostics,
            EditorRefreshReason.CodeActionExecuted,
        )
    }
}
