/*
 * Lets the platform's usage search cover language server symbols: when the search target is a
 * LanguageServerSymbolSearchTarget, it returns one LanguageServerUsagesQuery built from the
 * parameters, and for any other target it returns nothing.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.find.usages.api.UsageSearcher
import com.intellij.util.Query
import dev.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget

/** Searches the usages of language server symbols. */
class LanguageServerUsageSearcher : UsageSearcher {
    override fun collectSearchRequests(parameters: UsageSearchParameters): Collection<Query<out Usage>> =
        if (parameters.target is LanguageServerSymbolSearchTarget) listOf(LanguageServerUsagesQuery(parameters)) else emptyList()
}
