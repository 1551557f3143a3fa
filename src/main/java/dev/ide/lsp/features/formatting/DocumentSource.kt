package dev.ide.lsp.features.formatting

import org.eclipse.lsp4j.TextDocumentIdentifier

/** The document a formatting request is about. */
internal fun interface DocumentSource {
    /**
     * The identifier of the document to format, built when asked for.
     */
    fun textDocument(): TextDocumentIdentifier
}
