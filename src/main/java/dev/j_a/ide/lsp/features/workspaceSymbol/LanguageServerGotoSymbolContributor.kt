/*
 * Filters the workspace symbols offered to the "Go to Symbol" popup. The symbol kind is read from
 * whichever of the two LSP result forms is present and checked against the server's client
 * customization.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol

/**
 * "Go to Symbol" contributor
 */
@Suppress("TrailingComma")
class LanguageServerGotoSymbolContributor :
  AbstractLanguageServerChooseByNameContributor("") {
  override fun isSuitable(
    configuration: LanguageServerConfiguration<*>,
    workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?
  ): Boolean {
    // WorkspaceSymbol takes precedence over SymbolInformation. With both null, showInGotoSymbol
    // decides on a null kind.
    val symbolKind = if (workspaceSymbol != null) workspaceSymbol.kind else symbolInformation?.kind
    return configuration.descriptor.clientCustomization.workspaceSymbolSupport.showInGotoSymbol(symbolKind)
  }
}
