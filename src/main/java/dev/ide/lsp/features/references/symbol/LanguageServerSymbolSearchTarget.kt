/*
 * Wraps a language-server source symbol as a find-usages search target. The usage handler is built
 * lazily from the symbol, the pointer wraps the symbol's own pointer, and presentation is
 * delegated to SymbolPresenter.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageHandler
import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

import dev.ide.lsp.impl.SymbolPresenter

/**
 * As a data class with only symbol in its constructor, two targets for equal symbols are equal and
 * hash alike, whether or not their handler has been created yet.
 */
data class LanguageServerSymbolSearchTarget(val symbol: LanguageServerSourceSymbol) : SearchTarget {

  /**
   * Built on the first getUsageHandler call and then reused, so repeated calls return the same
   * handler instance.
   */
  private val usageHandlerProvider by lazy { createUsageHandler(this) }

  override fun getUsageHandler(): UsageHandler {
    return usageHandlerProvider
  }

  override fun createPointer(): Pointer<out SearchTarget> = SearchTargetPointer(symbol.createPointer())

  override fun presentation(): TargetPresentation = SymbolPresenter.present(symbol)

  override fun toString(): String = "$toStringPrefix$symbol"

  private companion object {
    private val KEY = intArrayOf(111, 77, 47, 72, 116, 71, 13)

    private val toStringPrefix: String = decode("")

    // XOR each character with a key that depends on its position
    private fun decode(encoded: String): String {
      val chars = encoded.toCharArray()
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (12 xor KEY[index % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}

private fun createUsageHandler(target: LanguageServerSymbolSearchTarget): LanguageServerSymbolUsageHandler = LanguageServerSymbolUsageHandler(target.symbol)
