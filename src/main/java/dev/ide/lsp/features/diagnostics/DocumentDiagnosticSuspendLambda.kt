/*
 * Asks a suspending language server for pull diagnostics on one text document and returns the
 * server's report.
 */
package dev.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

suspend fun SuspendingLanguageServer<out LanguageServer>.documentDiagnostic(
    identifier: VersionedTextDocumentIdentifier,
    previousResult: DiagnosticsWithCodeActions?,
): DocumentDiagnosticReport {
  val params = DocumentDiagnosticParams(DocumentUris.withoutVersion(identifier))
  // With no earlier result, previousResultId stays null. Under the LSP pull model the server then
  // has no id to compare against and sends a full report.
  params.previousResultId = previousResult?.resultId()
  return textDocumentService.diagnostic(params)
}
