package dev.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.openapi.application.readAction
import dev.ide.lsp.features.references.symbol.LanguageServerSymbolSearchTarget
import kotlinx.coroutines.CoroutineScope

private class LanguageServerUsagesCollector(
    private val query: LanguageServerUsagesQuery,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Usage> {
        val target = readAction { readTarget(query) }
        val configuration = target.symbol.configurationId.find(query.searchParameters.project) ?: return emptyList()

        val results = ArrayList<Usage>()
        LanguageServerReferencesSearch.processReferences(
            configuration = configuration,
            documentUri = target.symbol.documentUri,
            offset = target.symbol.documentTextRange.startOffset,
            includeDeclaration = false,
            processor = ReferenceUsageCollector(results),
        )
        return results
    }

    private fun readTarget(query: LanguageServerUsagesQuery): LanguageServerSymbolSearchTarget =
        query.searchParameters.target as LanguageServerSymbolSearchTarget
}
