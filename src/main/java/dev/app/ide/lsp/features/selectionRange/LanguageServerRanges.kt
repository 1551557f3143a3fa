/*
 * Adapts the handler's language-server range lookup into a suspending lambda over a
 * CoroutineScope, so runners such as runBlockingCancellable can take it as their block.
 */
package dev.app.ide.lsp.features.selectionRange

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope

internal class LanguageServerRanges(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int,
) : suspend (CoroutineScope) -> List<TextRange> {

    /**
     * The scope is not used; the editor, element and offset captured at construction are what the
     * lookup gets.
     */
    override suspend fun invoke(scope: CoroutineScope): List<TextRange> {
        return handler.getLanguageServerRanges(editor, element, offset)
    }
}
