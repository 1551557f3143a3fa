package dev.ide.lsp.features.diagnostics

import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Keeps the diagnostics a server pushes for the annotator; the refresh that follows has the editors annotated again. */
class LanguageServerDiagnosticsListener : LanguageServerPushDiagnosticsListener {
    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        // Diagnostics for a file that is unknown or has no document are dropped.
        val file = configuration.findFile(configuration.uriFromServer(params.uri)) ?: return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        // Without a version from the server, the document's current version is assumed.
        val id = configuration.uriFromClient(file).asVersionedIdentifier(document)
        // The diagnostics belong to the version the server names, when it names one.
        params.version?.let { id.version = it }
        // No quick fixes yet, so the annotator asks for them on its next pass.
        LanguageServerDiagnosticsAnnotatorCache.update(configuration, DiagnosticsWithCodeActions(id, params.diagnostics))
    }
}
