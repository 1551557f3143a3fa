package dev.ide.lsp.features.completion

import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.CompletionItem

/**
 * A completion item of [configuration], the server that offered it; its documentation is the item's own, else
 * comes from `completionItem/resolve` when the server resolves completion items.
 */
class LanguageServerDocumentationSymbol(
    val configuration: LanguageServerConfiguration<*>,
    val completionItem: CompletionItem,
) : DocumentationTarget {
    override fun computeDocumentation(): DocumentationResult = DocumentationResult.asyncDocumentation {
        // This reads the server's completion options without a file. Resolution is tried only when
        // it sets resolveProvider.
        val resolves = configuration.getValueIfSupported(null, ServerFeatures.TextDocument.completion, null)?.resolveProvider == true
        (completionItem.documentation ?: if (resolves) configuration.sendRequestAsync(DocumentationResolver(this)) else null)
            ?.let { DocumentationResult.documentation("<pre>" + MarkupEscaping.escapeForHtml(if (it.isLeft) it.left else it.right.value) + "</pre>") }
    }
}
