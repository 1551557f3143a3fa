package dev.ide.lsp.features.formatting

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `textDocument/rangeFormatting` or `textDocument/formatting`.
 *
 * Formats only [range] when one is given, otherwise the whole document
 * of [document].
 */
internal class RangeFormattingAction internal constructor(
    private val range: Range?,
    private val document: DocumentSource,
    private val options: FormattingOptions,
) {

    /**
     * Request formatting from the language server.
     *
     * @param server the resolved language server.
     * @return the list of text edits, or `null` if the server returns null.
     */
    public suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<TextEdit>? =
        if (range != null) {
            server.textDocumentService.rangeFormatting(
                DocumentRangeFormattingParams(document.textDocument(), options, range),
            )
        } else {
            server.textDocumentService.formatting(
                DocumentFormattingParams(document.textDocument(), options),
            )
        }
}
