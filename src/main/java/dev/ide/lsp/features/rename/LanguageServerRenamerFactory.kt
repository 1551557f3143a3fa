/*
 * Decides whether the Rename action offers the language server renamer. It reads the project and
 * file from the action's data context and asks the server manager for servers of that file that
 * support rename or linked editing ranges. When at least one matches, it returns a single
 * LanguageServerChoosingRenamer.
 */
package dev.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** Offers the Rename action the language server renamer for files whose servers rename or edit linked ranges. */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        // Without a project or a file in the context, nothing is offered and other renamers handle
        // the action.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) ||
                it.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
        }
        // The found servers are not passed on; the renamer receives only the data context.
        return if (servers.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
    }
}
