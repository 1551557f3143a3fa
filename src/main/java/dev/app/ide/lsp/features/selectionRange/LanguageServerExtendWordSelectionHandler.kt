/*
 * Feeds language-server selection ranges into Extend Selection for files that a server supports
 * with selectionRange on both the server and the client side. canSelect and
 * getLanguageServerRanges use the same server lookup, and select hands the work to
 * ReadActionTextRanges inside a cancellable blocking call.
 */
package dev.app.ide.lsp.features.selectionRange

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** Extends the selection along the `textDocument/selectionRange` ranges around the caret, innermost first. */
class LanguageServerExtendWordSelectionHandler : ExtendWordSelectionHandler {
    override fun canSelect(e: PsiElement): Boolean = configurations(e).isNotEmpty()

    override fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange>? =
        runBlockingCancellable(ReadActionTextRanges(this, editor, e, cursorOffset))

    /**
     * Sends one request per server at the offset, then walks each returned range outward through
     * its parent chain until a parent is null, so each chain yields its innermost range first.
     * distinct drops ranges that several chains or servers report and keeps the first occurrence.
     */
    internal suspend fun getLanguageServerRanges(editor: Editor, element: PsiElement, offset: Int): List<TextRange> {
        val file = element.containingFile.virtualFile
        return configurations(element).flatMap { configuration ->
            val selectionRanges = PositionSelectionRangeRequest(configuration, editor, offset, configuration.uriFromClient(file))()
            selectionRanges.flatMap { generateSequence(it) { range -> range.parent } }.map {
                // Converting reads the document, so this suspend code does it under a read action.
                readAction { configuration.positionEncoding.rangeToTextRange(editor.document, it.range) }
            }
        }.distinct()
    }

    private fun configurations(element: PsiElement): List<LanguageServerConfiguration<*>> {
        // A file with no virtual file gets no servers, so canSelect is false for it.
        val file = element.containingFile?.virtualFile ?: return emptyList()
        return LanguageServerManager.getInstance(element.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange)
        }
    }
}
