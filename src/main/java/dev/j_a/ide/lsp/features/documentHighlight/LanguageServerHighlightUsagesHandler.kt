/*
 * Highlights the usages a language server reports at the caret, writes apart from reads. The
 * factory keeps the servers that support document highlight for the file on both the server and
 * the client side, and it returns a handler only when at least one server is found. The handler's
 * only target is the file itself, passed on without a chooser. computeUsages blocks cancellably
 * while HighlightUsagesUpdateLambda drives highlightUsages. That call asks each server for
 * highlight ranges at an offset and fills the base class's read and write usage lists.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactory
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DocumentHighlightKind

/** Highlights the `textDocument/documentHighlight` ranges of the caret's place in the file: writes apart from reads. */
class LanguageServerHighlightUsagesHandler(
    val editor: Editor,
    file: PsiFile,
    private val configurations: Collection<LanguageServerConfiguration<*>>,
) : HighlightUsagesHandlerBase<PsiElement>(editor, file) {
    /**
     * The whole file is the target because the server, not the PSI, decides what the caret points
     * at.
     */
    override fun getTargets(): List<PsiElement> = listOf(myFile)

    /**
     * Every target is passed straight on, so no chooser is shown to the user.
     */
    override fun selectTargets(targets: List<PsiElement>, selectionConsumer: Consumer<in List<PsiElement>>) = selectionConsumer.consume(targets)

    override fun computeUsages(targets: List<PsiElement>) {
        // The call blocks the calling thread but ends early when the surrounding progress is
        // cancelled.
        runBlockingCancellable { HighlightUsagesUpdateLambda(this@LanguageServerHighlightUsagesHandler, myFile.virtualFile, configurations).invoke(this) }
    }

    suspend fun highlightUsages(
        scope: CoroutineScope,
        file: VirtualFile,
        document: Document,
        offset: Int,
        configurations: Collection<LanguageServerConfiguration<*>>,
    ) {
        for (configuration in configurations) {
            // A server whose request gives null is skipped; the remaining servers still add their
            // ranges.
            val highlights = HighlightPositionRequest(configuration, document, offset, configuration.uriFromClient(file)).invoke() ?: continue
            for (highlight in highlights) {
                // The conversion reads the document, so it runs in a read action, using this
                // server's position encoding.
                val range = readAction { configuration.positionEncoding.rangeToTextRange(document, highlight.range) }
                // Any kind other than Write goes to the read usages, including Text, Read and a
                // missing kind, since null never equals Write.
                if (highlight.kind == DocumentHighlightKind.Write) myWriteUsages += range else myReadUsages += range
            }
        }
    }
}

class LanguageServerHighlightUsagesHandlerFactory : HighlightUsagesHandlerFactory {
    override fun createHighlightUsagesHandler(editor: Editor, file: PsiFile): HighlightUsagesHandlerBase<*>? {
        // A PSI file with no virtual file cannot be sent to a server, so no handler is made.
        val virtualFile = file.virtualFile ?: return null
        val configurations = LanguageServerManager.getInstance(file.project).findServerConfigurations {
            it.isSupported(virtualFile, ServerFeatures.TextDocument.documentHighlight, ClientFeatures.TextDocument.documentHighlight)
        }
        // Returning null when no server qualifies lets the platform use its other handlers.
        return if (configurations.isEmpty()) null else LanguageServerHighlightUsagesHandler(editor, file, configurations)
    }
}
