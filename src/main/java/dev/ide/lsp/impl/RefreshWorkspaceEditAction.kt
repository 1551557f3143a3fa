/*
 * Asks the language client to refresh its editors, giving a workspace edit as the reason.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener

internal class RefreshWorkspaceEditAction(
    private val client: IdeLanguageClientImpl,
) {
    fun run() {
        client.refreshEditors(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceEdit)
    }
}
