/*
 * Turns each server's diagnostics for the open file into editor annotations that carry quick
 * fixes, over the three ExternalAnnotator phases described below. State carries between passes
 * through LanguageServerDiagnosticsAnnotatorCache, which the push listener and the code action
 * intention also use. Each pass reads the cache per server and writes a result back once quick
 * fixes are attached. The document version captured first travels with every result and decides in
 * apply whether the result is still shown.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.codeaction.ide.lsp.features.codeAction.LanguageServerCodeActionAdapter
import dev.codeaction.ide.lsp.features.codeAction.asCodeAction
import dev.codeaction.ide.lsp.features.codeAction.requestCodeActions
import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.api.uri.asVersionedIdentifier
import dev.j_a.ide.lsp.api.uri.lspVersionOf
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * A snapshot taken in collectInformation: the file and, for each server, its identifier with the
 * document version at that moment, which apply later checks results against.
 */
data class DiagnosticsAnnotatorInput(
    val virtualFile: VirtualFile,
    val documents: Map<LanguageServerConfiguration<*>, VersionedTextDocumentIdentifier>,
)

// Annotator for the diagnostics of the servers that have the file open.
//
// collectInformation: the document identifier, with its version, of the file on each of those servers.
// doAnnotate: the diagnostics the server pushed for that version (LanguageServerDiagnosticsAnnotatorCache), or
//   those it pulls with `textDocument/diagnostic` (`workspace/diagnostic` where it offers workspace diagnostics),
//   passing the id of the previous result; then the quick fixes of each diagnostic with `textDocument/codeAction`.
// apply: one annotation per diagnostic of the document's current version, with its quick fixes.
class LanguageServerDiagnosticsAnnotator :
    ExternalAnnotator<DiagnosticsAnnotatorInput, Map<LanguageServerConfiguration<*>, DiagnosticsWithCodeActions>>(), DumbAware {
    /**
     * hasErrors is ignored. Returning null, when there is no project, no virtual file or no
     * text-synchronizing server, skips the later phases.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): DiagnosticsAnnotatorInput? {
        val project = editor.project ?: return null
        val virtualFile = file.virtualFile ?: return null
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { TextSync.isSupported(virtualFile, it) }
        if (configurations.isEmpty()) return null
        return DiagnosticsAnnotatorInput(virtualFile, configurations.associateWith { it.uriFromClient(virtualFile).asVersionedIdentifier(file.fileDocument) })
    }

    /**
     * Servers are handled one after another inside a cancellable blocking call, and a server
     * without data gets no map entry.
     */
    override fun doAnnotate(collectedInfo: DiagnosticsAnnotatorInput?): Map<LanguageServerConfiguration<*>, DiagnosticsWithCodeActions>? {
        val (virtualFile, documents) = collectedInfo ?: return null
        return runBlockingCancellable {
            buildMap {
                for ((configuration, id) in documents) {
                    val cached = LanguageServerDiagnosticsAnnotatorCache.get(configuration, id)
                    val options = configuration.getValueIfSupported(virtualFile, ServerFeatures.TextDocument.diagnostic, ClientFeatures.TextDocument.diagnostic)
                    // Without diagnostic options, the cached diagnostics are used as they are;
                    // otherwise they are pulled, with the cached result passed as the previous
                    // one.
                    val data = (if (options == null) cached else pull(configuration, id, cached, options.isWorkspaceDiagnostics)) ?: continue
                    // A result whose code-action map exists, even an empty one, is reused.
                    // Otherwise quick fixes are requested and the enriched result replaces the
                    // cache entry, so a later pass with the same result sends no codeAction
                    // requests.
                    put(configuration, data.takeIf { it.codeActions != null }
                        ?: withCodeActions(configuration, virtualFile, data).also { LanguageServerDiagnosticsAnnotatorCache.update(configuration, it) })
                }
            }
        }
    }

    override fun apply(
        file: PsiFile,
        annotationResult: Map<LanguageServerConfiguration<*>, DiagnosticsWithCodeActions>?,
        holder: AnnotationHolder,
    ) {
        val document: Document = file.fileDocument
        for ((configuration, data) in annotationResult ?: return) {
            // Drop stale results: the document changed after the diagnostics were reported.
            if (data.documentIdentifier.version != lspVersionOf(document)) continue
            for (diagnostic in data.diagnostics) {
                // Each annotation takes the diagnostic's message and mapped severity, with its
                // range converted in the server's position encoding.
                val builder = holder.newAnnotation(severityOf(diagnostic.severity), diagnostic.message)
                    .range(rangeToTextRange(configuration.positionEncoding, document, diagnostic.range))
                // Fixes are looked up by the diagnostic itself, the key withCodeActions stored
                // them under; a diagnostic without an entry gets no fix.
                data.codeActions?.get(diagnostic)?.forEach { builder.withFix(LanguageServerCodeActionAdapter(configuration, it)) }
                builder.create()
            }
        }
    }

    /** The diagnostics the server reports now, or [previous] when they did not change since. */
    private suspend fun pull(
        configuration: LanguageServerConfiguration<*>,
        id: VersionedTextDocumentIdentifier,
        previous: DiagnosticsWithCodeActions?,
        workspace: Boolean,
    ): DiagnosticsWithCodeActions? {
        // Workspace pulls send the previous result id when there is one and keep only this
        // document's report; a missing report or an unchanged (right) one returns previous.
        if (workspace) {
            val previousIds = listOfNotNull(previous?.resultId()?.let { PreviousResultId(id.uri, it) })
            val report = configuration.sendRequestAsync { it.workspaceDiagnostic(previousIds) }.items
                .firstOrNull { (if (it.isLeft) it.left.uri else it.right.uri) == id.uri }
            if (report == null || report.isRight) return previous
            return DiagnosticsWithCodeActions(id, report.left.items, report.left.resultId)
        }
        val report = configuration.sendRequestAsync { it.documentDiagnostic(id, previous) }
        // An unchanged (right) report keeps the previous result with its quick fixes; a full
        // (left) one brings fresh items and a new result id.
        if (report.isRight) return previous
        return DiagnosticsWithCodeActions(id, report.left.items, report.left.resultId)
    }

    /** The diagnostics with the quick fixes the server offers for each, asked with the diagnostics it overlaps. */
    private suspend fun withCodeActions(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        data: DiagnosticsWithCodeActions,
    ): DiagnosticsWithCodeActions {
        // Without code-action support, every diagnostic maps to an empty list. The map is still
        // non-null, so the annotator does not ask again.
        val supported = configuration.isSupported(file, ServerFeatures.TextDocument.codeAction, null)
        val grouping = DiagnosticsGrouping.of(data.diagnostics)
        // Sends one request per diagnostic, in turn, so three diagnostics cost three requests;
        // each is limited to quick fixes and carries the diagnostics overlapping that range.
        val codeActions = data.diagnostics.associateWith { diagnostic ->
            if (!supported) return@associateWith emptyList()
            val context = CodeActionContext(grouping.findOverlapping(diagnostic.range), listOf(CodeActionKind.QuickFix))
            val params = CodeActionParams(DocumentUris.withoutVersion(data.documentIdentifier), diagnostic.range, context)
            requestCodeActions(configuration, params).orEmpty().map { it.asCodeAction() }
        }
        // The result id is kept so that the next pull can pass it to the server.
        return DiagnosticsWithCodeActions(data.documentIdentifier, data.diagnostics, data.resultId(), codeActions)
    }

    /**
     * Warning, Information and Hint map to WARNING, WEAK_WARNING and INFORMATION; Error and a
     * missing severity both map to ERROR.
     */
    private fun severityOf(severity: DiagnosticSeverity?): HighlightSeverity = when (severity) {
        DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
        DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
        DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
        else -> HighlightSeverity.ERROR
    }
}
