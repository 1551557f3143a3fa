package dev.app.ide.lsp.features.selectionRange

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineScope

// Coroutine body that asks the handler for the language server's selection ranges at the given offset.
private class LanguageServerRangesLambda(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): List<TextRange> {
        return handler.getLanguageServerRanges(editor, element, offset)
    }
}
