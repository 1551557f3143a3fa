package dev.ide.lsp.features.completion

import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import org.eclipse.lsp4j.CompletionItem

/** A completion item of [languageServerManager], the server that offered it; its documentation comes from `completionItem/resolve`. */
class LanguageServerDocumentationSymbol(
    val languageServerManager: LanguageServerConfiguration<*>,
    val completionItem: CompletionItem,
) : DocumentationTarget {
    override fun computeDocumentation(): DocumentationResult = DocumentationResult.asyncDocumentation {
        languageServerManager.sendRequestAsync(DocumentationResolver(this))
            ?.let { DocumentationResult.documentation("<pre>" + MarkupEscaping.escapeForHtml(if (it.isLeft) it.left else it.right.value) + "</pre>") }
    }
}
