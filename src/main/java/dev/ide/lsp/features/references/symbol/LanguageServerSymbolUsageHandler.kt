package dev.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.UsageHandler

/** Searches the usages of a source symbol by its name. */
class LanguageServerSymbolUsageHandler(private val symbol: LanguageServerSourceSymbol) : UsageHandler {
    /**
     * The search string is the symbol's qualified name, which for symbols from a reference is the
     * text under its range.
     */
    override fun getSearchString(): String = symbol.qualifiedName
}
