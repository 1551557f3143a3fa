/*
 * Asks a suspending language server's workspace service for workspace-wide pull diagnostics,
 * sending earlier result ids so the server can report unchanged documents instead of resending
 * them.
 */
package dev.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.services.LanguageServer

suspend fun SuspendingLanguageServer<out LanguageServer>.workspaceDiagnostic(
    previousResultIds: List<PreviousResultId>,
): WorkspaceDiagnosticReport {
  return workspaceService.diagnostic(WorkspaceDiagnosticParams(previousResultIds))
}
