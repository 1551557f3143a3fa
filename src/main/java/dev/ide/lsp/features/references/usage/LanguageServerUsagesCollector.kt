/*
 * Finds the usages of a language server symbol. The search target is read inside a read action,
 * and its configuration is looked up for the project. The references search then passes each
 * reference to a collector, which adds it to one list that is returned.
 */
package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.application.readAction
import dev.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget
import kotlinx.coroutines.CoroutineScope

private class LanguageServerUsagesCollector(
    private val query: LanguageServerUsagesQuery,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Usage> {
        // The target is cast to LanguageServerSymbolSearchTarget inside a read action; a target of
        // any other type makes the cast throw ClassCastException.
        val target = readAction { readTarget(query) }
        // When no configuration is found for the project, no search runs and the result is an
        // empty list.
        val configuration = target.symbol.configurationId.find(query.searchParameters.project) ?: return emptyList()

        val results = ArrayList<Usage>()
        // The start offset of the symbol's range is the position searched, and includeDeclaration
        // is false so the declaration itself is left out.
        LanguageServerReferencesSearch.processReferences(
            configuration = configuration,
            documentUri = target.symbol.documentUri,
            offset = target.symbol.documentTextRange.startOffset,
            includeDeclaration = false,
            processor = ReferenceUsageCollector(results)::invoke,
        )
        return results
    }

    private fun readTarget(query: LanguageServerUsagesQuery): LanguageServerSymbolSearchTarget =
        query.searchParameters.target as LanguageServerSymbolSearchTarget
}

/** The usages of the language server symbol that [parameters] search for. */
internal suspend fun CoroutineScope.findUsages(parameters: UsageSearchParameters): Collection<Usage> =
    LanguageServerUsagesCollector(LanguageServerUsagesQuery(parameters))(this)
