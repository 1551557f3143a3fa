/*
 * Turns each server's document colours into clickable colour swatches in the editor. invoke walks
 * the server configurations in order and sends each a documentColor request for the file, under
 * the URI that server knows it by. For each colour returned, it builds a swatch and wraps it in a
 * left-click handler that calls back into the collector. It then adds the swatch inline at the
 * start of the colour's range. The collector supplies the presentation factory and the click
 * handling, and the sink receives every element.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.MouseButton
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DocumentColorParams

/**
 * The collecting part of [DocumentColorInlayCollector]: asks each server for the colours of the document and puts a
 * clickable colour swatch before each of them.
 */
internal class CollectDocumentColorInlays(
    private val serverConfigs: List<LanguageServerConfiguration<*>>,
    private val file: VirtualFile,
    private val document: Document,
    private val sink: InlayHintsSink,
    private val colorWidth: Int,
    private val byCenter: Int,
    private val collector: DocumentColorInlayCollector,
    private val project: Project,
    private val editor: Editor,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (configuration in serverConfigs) {
            // The identifier is built once per server and reused for both the request and the
            // click handler, so a click edits the same document URI the colours came from.
            val identifier = DocumentUris.asIdentifier(configuration.uriFromClient(file))
            val support = configuration.descriptor.clientCustomization.documentColorSupport
            val colors = configuration.sendRequestAsync(DocumentColorRequest(DocumentColorParams(identifier)))
            for (info in colors) {
                val swatch = ColorInlayPresentation(info.color.asJavaColor(), colorWidth, byCenter)
                val presentation = collector.factory.onClick(swatch, MouseButton.Left) { event, _ ->
                    collector.handleColorInlayClick(project, configuration.id.id, support, editor, event, identifier, info)
                }
                // Only the range start is converted, so the swatch sits before the colour text;
                // the server's own position encoding is used because the range is in that server's
                // units.
                val offset = configuration.positionEncoding.positionToOffset(document, info.range.start)
                // The first false means the swatch does not relate to the text before the offset;
                // the last false keeps it inline rather than at the end of the line.
                sink.addInlineElement(offset, false, presentation, false)
            }
        }
    }
}
