package dev.j_a.ide.lsp.api.features.definition

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import dev.ide.lsp.features.definition.DefinitionRequestLambda
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** A range of a document. */
data class DocumentUriRange(val documentUri: DocumentUri, val range: Range)

/** The definitions language servers know for places in documents. */
@Service(Service.Level.APP)
class LanguageServerDefinitionService {
    /**
     * The definitions at [position] of [documentUri] (`textDocument/definition`), as link targets' selection ranges;
     * null when the server answers nothing. Unless [includeSource], a definition that is [range] itself is left out.
     */
    suspend fun loadDefinitionRanges(
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        range: Range,
        includeSource: Boolean,
    ): List<DocumentUriRange>? {
        // The request yields null when the server answers nothing; that null is passed on, so
        // callers can tell it from an empty list.
        val definitions = DefinitionRequestLambda(configuration, documentUri, position)() ?: return null
        // Servers answer with plain Locations (left) or LocationLinks (right). For links, the
        // target's selection range is taken rather than its full range.
        val ranges = if (definitions.isLeft) definitions.left.map { configuration.uriFromServer(it.uri) to it.range }
        else definitions.right.map { configuration.uriFromServer(it.targetUri) to it.targetSelectionRange }
        // The document is compared as well as the range, so the same range in another document is
        // kept.
        return ranges.filter { (uri, target) -> includeSource || uri != documentUri || target != range }
            .map { (uri, target) -> DocumentUriRange(uri, target) }
    }

    companion object {
        fun getInstance(): LanguageServerDefinitionService = service()
    }
}
