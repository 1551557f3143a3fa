package dev.ide.lsp.features.references.symbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/**
 * Searches for target symbols in the project.
 */
internal class TargetSymbolSearch(
  private val provider: TargetSymbolProvider,
  private val configuration: LanguageServerConfiguration<*>,
) {

  /**
   * Performs the search and returns the results, if any.
   */
  suspend fun search(): List<LanguageServerTargetSymbol> {
    val project = provider.getProject()

    val sourceSymbols = provider.findSourceSymbols()
    return provider.searchTargetSymbols(project, configuration, sourceSymbols)
  }
}
