/*
 * Feeds the workspace symbols of the project's servers into name-based symbol search. The name
 * pass and the element pass both go through processServerSymbols. It queries each workspace-symbol
 * server in turn, keeps the entries that the subclass's isSuitable accepts and wraps them as
 * navigation items. The name pass queries with an empty string and reports names. The element pass
 * queries with the chosen name and passes on exact matches only.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributorEx
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.indexing.IdFilter
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Names and items of the workspace symbols of the project's servers that the subclass finds suitable. */
abstract class AbstractLanguageServerChooseByNameContributor(name: String) : ChooseByNameContributorEx {
    /**
     * Exactly one of the two symbol arguments is non-null, depending on whether the server
     * answered with WorkspaceSymbol or SymbolInformation entries.
     */
    abstract fun isSuitable(configuration: LanguageServerConfiguration<*>, workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?): Boolean

    override fun processNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?) {
        // A scope with no project gives no names; the empty query asks the servers for all the
        // symbols they will report.
        processServerSymbols(scope.project ?: return, "") { processor.process(it.name) }
    }

    override fun processElementsWithName(name: String, processor: Processor<in NavigationItem>, parameters: FindSymbolParameters) {
        // An item whose name is not an exact match counts as handled and does not stop the walk;
        // for example, "fooBar" returned for the query "foo" is skipped. Only a false result from
        // the processor stops it.
        processServerSymbols(parameters.project, name) { it.name != name || processor.process(it) }
    }

    /** Asks each server for the symbols matching [query]; stops when [consumer] returns false. */
    private fun processServerSymbols(project: Project, query: String, consumer: (LanguageServerNavigationItem) -> Boolean) {
        // A null file is passed because workspace symbols concern the whole project, not one file.
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(null, ServerFeatures.Workspace.workspaceSymbol, null) }
        for (configuration in configurations) {
            // Servers are queried one after another, each with its own blocking, cancellable call.
            val symbols = runBlockingCancellable { WorkspaceSymbolRequest(configuration, query)() }
            // The left side holds SymbolInformation entries, and the right side holds
            // WorkspaceSymbol entries.
            val items = if (symbols.isLeft) {
                // A SymbolInformation always carries a full Location, so it is wrapped as the left
                // side, with no WorkspaceSymbol kept.
                symbols.left.filter { isSuitable(configuration, null, it) }
                    .map { LanguageServerNavigationItem(project, configuration, it.name, it.kind, it.containerName, Either.forLeft(it.location), null) }
            } else {
                // A WorkspaceSymbol's location is already an Either and is passed through
                // unchanged, with the symbol itself kept on the item.
                symbols.right.filter { isSuitable(configuration, it, null) }
                    .map { LanguageServerNavigationItem(project, configuration, it.name, it.kind, it.containerName, it.location, it) }
            }
            // all stops at the first false from the consumer; the method then returns, so any
            // remaining servers are not queried.
            if (!items.all(consumer)) return
        }
    }
}
