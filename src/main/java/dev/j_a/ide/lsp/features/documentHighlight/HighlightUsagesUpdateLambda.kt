/*
 * Updates usage highlighting for a file. It reads the editor's caret offset and hands it to the
 * handler, together with the editor's document, the file and the language server configurations.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope

internal class HighlightUsagesUpdateLambda(
  val handler: LanguageServerHighlightUsagesHandler,
  val file: VirtualFile,
  val configurations: Collection<LanguageServerConfiguration<*>>
) {

  suspend fun invoke(scope: CoroutineScope) {
    val document = handler.editor.document

    // The caret offset is read inside a read action
    val offset = readAction { handler.editor.caretModel.offset }

    // The offset is read once here, so the handler works with that value even if the caret moves
    // later.
    handler.highlightUsages(scope, file, document, offset, configurations)
  }
}
