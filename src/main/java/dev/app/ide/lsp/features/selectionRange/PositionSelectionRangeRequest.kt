package dev.app.ide.lsp.features.selectionRange

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SelectionRange

// Converts the editor offset to a server position in a read action, then asks the server for the selection ranges there.
internal class PositionSelectionRangeRequest(
    private val configuration: LanguageServerConfiguration<*>,
    private val editor: Editor,
    private val offset: Int,
    private val uri: DocumentUri,
) : suspend () -> List<SelectionRange> {

    override suspend fun invoke(): List<SelectionRange> {
        val position = readAction { toPosition(configuration, editor, offset) }
        return configuration.sendRequestAsync(SelectionRangeRequest(uri, position))
    }

    private fun toPosition(configuration: LanguageServerConfiguration<*>, editor: Editor, offset: Int): Position {
        return configuration.positionEncoding.offsetToPosition(editor.document, offset)
    }
}
