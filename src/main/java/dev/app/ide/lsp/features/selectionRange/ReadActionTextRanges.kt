/*
 * Runs the handler's language-server range lookup under read access. invoke enters readAction,
 * which calls readTextRanges, which then blocks on a LanguageServerRanges coroutine until the list
 * is ready.
 */
package dev.app.ide.lsp.features.selectionRange

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope

// Collects the language server ranges inside a read action, blocking cancellably until they arrive.
internal class ReadActionTextRanges(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int,
) : suspend (CoroutineScope) -> List<TextRange> {

    override suspend fun invoke(scope: CoroutineScope): List<TextRange> {
        // The scope argument is ignored; readAction suspends until read access is granted and then
        // returns whatever list the block produced.
        return readAction { readTextRanges(handler, editor, element, offset) }
    }

    private fun readTextRanges(
        handler: LanguageServerExtendWordSelectionHandler,
        editor: Editor,
        element: PsiElement,
        offset: Int,
    ): List<TextRange> {
        // runBlockingCancellable ties the blocking wait to the calling job, so cancelling that job
        // also ends the wait.
        return runBlockingCancellable(LanguageServerRanges(handler, editor, element, offset))
    }
}
