/*
 * Supplies the location text and icon shown beside language-server navigation items in the
 * platform's choose-by-name lists. Each item's target URI is resolved to a file through its own
 * configuration.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.codeInsight.navigation.fileLocation
import com.intellij.ide.util.ModuleRendererFactory
import com.intellij.util.TextWithIcon

/**
 * Renders the file location of a [LanguageServerNavigationItem] through [ModuleRendererFactory].
 */
class LanguageServerGotoSymbolModuleRenderFactory : ModuleRendererFactory() {
  override fun handles(element: Any?): Boolean = element is LanguageServerNavigationItem

  override fun rendersLocationString(): Boolean = true

  override fun getModuleTextWithIcon(element: Any?): TextWithIcon? {
    // The unchecked cast depends on this method being reached only for elements that handles
    // accepted.
    val navigationItem = element as LanguageServerNavigationItem
    // When the URI resolves to no file, null is returned and no location is produced.
    val file = navigationItem.configuration.findFile(navigationItem.targetUri) ?: return null

    return fileLocation(navigationItem.project, file)
  }
}
