/*
 * Wraps a colorPresentation call as a suspend function that takes a language server. It sends the
 * document, the chosen AWT color converted by toLspColor and the range of the earlier
 * ColorInformation, and returns the server's presentations.
 */
package dev.j_a.ide.lsp.features.documentColor

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import java.awt.Color
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class ColorPresentationRequest(
    private val documentIdentifier: TextDocumentIdentifier,
    private val color: Color,
    private val colorInformation: ColorInformation
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<ColorPresentation> {
    /**
     * Only the range is read from colorInformation; the color sent is always the one passed in.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<ColorPresentation> =
        server.textDocumentService.colorPresentation(
            ColorPresentationParams(documentIdentifier, color.toLspColor(), colorInformation.range)
        )
}
