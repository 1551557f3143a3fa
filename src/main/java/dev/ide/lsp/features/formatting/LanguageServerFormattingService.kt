/*
 * Formats files through the first language server that offers the formatting kind a request needs.
 * Whole-file requests use the formatting capability and requests with a range use the
 * range-formatting capability, so which server is chosen depends on the request. The request
 * blocks cancellably until the server answers. Any returned edits are then written into the file's
 * document, and the element passed in is always returned.
 */
package dev.ide.lsp.features.formatting

import com.intellij.formatting.service.FormattingService
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.FormattingOptions

/** Reformat Code through `textDocument/formatting` for a whole file and `textDocument/rangeFormatting` for a range. */
class LanguageServerFormattingService : FormattingService {
    /**
     * True when some server offers either whole-file or range formatting for the file; files
     * without a virtual file cannot be formatted.
     */
    override fun canFormat(file: PsiFile): Boolean {
        val virtualFile = file.virtualFile ?: return false
        return findServer(file.project, virtualFile, false) != null || findServer(file.project, virtualFile, true) != null
    }

    /**
     * A whole file gives a null range and so whole-file formatting; any other element is formatted
     * as the range it covers.
     */
    override fun formatElement(element: PsiElement, canChangeWhiteSpacesOnly: Boolean): PsiElement =
        format(element, if (element is PsiFile) null else element.textRange)

    override fun formatElement(element: PsiElement, range: TextRange, canChangeWhiteSpacesOnly: Boolean): PsiElement =
        format(element, range)

    private fun format(element: PsiElement, range: TextRange?): PsiElement {
        val file = element.containingFile
        val virtualFile = file.virtualFile
        // With no server that supports the needed kind, the element comes back unchanged.
        val configuration = findServer(file.project, virtualFile, range != null) ?: return element
        val document = file.fileDocument
        // The range is converted to server positions with the server's own position encoding.
        val lspRange = range?.let { configuration.positionEncoding.textRangeToRange(document, it) }
        val source = DocumentSource { DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile)) }
        val edits = runBlockingCancellable {
            // The same action gets a null range for a whole file. Options are a tab size of 4 with
            // spaces for indentation.
            configuration.sendRequestAsync(RangeFormattingAction(lspRange, source, FormattingOptions(4, true))::invoke)
        }
        // A null answer leaves the document untouched; edits are applied in a write action with
        // the same encoding.
        if (edits != null) TextEdits.applyTextEditsInWriteAction(document, configuration.positionEncoding, edits)
        return element
    }

    private fun findServer(project: Project, file: VirtualFile, ranged: Boolean): LanguageServerConfiguration<*>? {
        val feature = if (ranged) ServerFeatures.TextDocument.rangeFormatting else ServerFeatures.TextDocument.formatting
        return LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, feature, null) }.firstOrNull()
    }
}
