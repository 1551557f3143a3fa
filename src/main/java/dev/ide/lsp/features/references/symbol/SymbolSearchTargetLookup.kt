package dev.ide.lsp.features.references.symbol

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.positionEncoding.textRangeToRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Checks if a source symbol has a definition known to the Language Server.
 */
internal class SymbolSearchTargetLookup(
  private val configuration: LanguageServerConfiguration<*>,
  private val symbol: LanguageServerSourceSymbol,
  private val document: Document,
) {

  /**
   * Returns a search target for the source symbol if the Language Server
   * provides any definition at its range, else null.
   */
  suspend fun CoroutineScope.lookUp(): LanguageServerSymbolSearchTarget? {
    ensureActive()
    val range = readAction {
      textRangeToRange(configuration.positionEncoding, document, symbol.documentTextRange)
    }
    val definitions = LanguageServerDefinitionService.getInstance().loadDefinitionRanges(
      configuration,
      symbol.documentUri,
      range.start,
      range,
      true,
    )
    return if (!definitions.isNullOrEmpty()) {
      LanguageServerSymbolSearchTarget(symbol)
    } else null
  }
}
