/*
 * Serves the hover documentation of one server for a caret range. The platform's
 * computeDocumentation call returns an async result that runs a DocumentationRequest built from
 * this target. The suspend overload sends the hover request, flattens the contents into Markdown
 * and converts that Markdown to HTML.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.lang.Language
import com.intellij.markdown.utils.doc.DocMarkdownToHtmlConverter
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.SmartPsiFileRange
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.Position

/** The hover documentation of a server at a range of a file, computed when it is shown. */
class AsyncLanguageServerDocumentationTarget(
    val psiRangePointer: SmartPsiFileRange,
    val configurationId: LanguageServerConfigurationId,
) : DocumentationTarget {
    override fun computeDocumentation(): DocumentationResult? =
        DocumentationResult.asyncDocumentation { DocumentationRequest(this)() }

    /** The server's hover at [position] as HTML: Markdown is converted, plain text and code are shown as code. */
    suspend fun computeDocumentation(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        language: Language,
        fileExtension: String?,
    ): DocumentationResult.Documentation? {
        // A missing hover, or one without contents, gives no documentation at all.
        val contents = configuration.sendRequestAsync(HoverRequest(documentUri, position)::invoke)?.contents ?: return null
        val markdown = if (contents.isRight) {
            // Markdown is passed on unchanged; any other markup is fenced as a code block so that,
            // for example, "a < b" is shown literally rather than read as markup.
            contents.right.let { if (it.kind == MarkupKind.MARKDOWN) it.value else "```\n${it.value}\n```" }
        } else {
            // Plain strings are kept as Markdown, while marked strings are fenced with their
            // language, or else the file extension (e.g. "```rs" for extension "rs"). Entries are
            // joined by a blank line so each becomes its own paragraph.
            contents.left.joinToString("\n\n") { if (it.isLeft) it.left else "```${it.right.language ?: fileExtension.orEmpty()}\n${it.right.value}\n```" }
        }
        // An all-whitespace hover gives null, so no empty popup is shown.
        if (markdown.isBlank()) return null
        return DocumentationResult.documentation(DocMarkdownToHtmlConverter.convert(project, markdown, language))
    }
}
