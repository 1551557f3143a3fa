package dev.ide.lsp.features.diagnostics

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * The diagnostics a server reported for one version of a document, the id of the pulled result they came in, and
 * the quick fixes the server offers for each diagnostic once they were asked for.
 */
class DiagnosticsWithCodeActions(
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val diagnostics: List<Diagnostic>,
    private val resultId: String? = null,
    val codeActions: Map<Diagnostic, List<CodeAction>>? = null,
) {
    /**
     * Sent back on the next pull, so the server can answer that nothing changed.
     */
    fun resultId(): String? = resultId
}
