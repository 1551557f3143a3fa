/*
 * Filters the workspace symbols offered to the "Go to Class" popup. The server configuration's
 * client customization decides which symbol kinds qualify. Each item's plain name also serves as
 * its qualified name.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.GotoClassContributor
import com.intellij.navigation.NavigationItem
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol

/**
 * "Go to Class" contributor
 */
@Suppress("TrailingComma")
class LanguageServerGotoClassContributor :
  AbstractLanguageServerChooseByNameContributor(""), GotoClassContributor {
  override fun isSuitable(
    configuration: LanguageServerConfiguration<*>,
    workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?
  ): Boolean {
    // The kind comes from the WorkspaceSymbol when one is given, otherwise from the
    // SymbolInformation. If both are null, the kind passed on is null.
    val symbolKind = if (workspaceSymbol != null) workspaceSymbol.kind else symbolInformation?.kind
    return configuration.descriptor.clientCustomization.workspaceSymbolSupport.showInGotoClass(symbolKind)
  }

  /**
   * The item name is returned unchanged, with no container or package prefix.
   */
  override fun getQualifiedName(item: NavigationItem): String? =
    item.name

  /**
   * Returning null declares no separator for splitting qualified names.
   */
  override fun getQualifiedNameSeparator(): String? = null
}
