/*
 * Adds every completion item from each server that supports completion for the file, asking the
 * servers one after another at the caret offset.
 */
package dev.ide.lsp.features.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.progress.runBlockingCancellable
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import org.eclipse.lsp4j.CompletionParams

/** Offers the items of `textDocument/completion` at the caret, each with its [LanguageServerDocumentationSymbol]. */
class LanguageServerCompletionContributor : CompletionContributor() {
    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        // originalFile is the edited file rather than the copy that completion works on, so its
        // virtual file is the one the servers know.
        val psiFile = parameters.originalFile
        val file = psiFile.virtualFile ?: return
        val servers = LanguageServerManager.getInstance(psiFile.project)
            .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.completion, null) }
        for (configuration in servers) {
            val params = CompletionParams(
                DocumentUris.asIdentifier(configuration.uriFromClient(file)),
                configuration.positionEncoding.offsetToPosition(parameters.editor.document, parameters.offset),
            )
            // Blocks cancellably for each server in turn; a null response skips that server.
            val items = runBlockingCancellable { configuration.sendRequestAsync { it.textDocumentService.completion(params) } } ?: continue
            // A left result is a bare list of items; a right one is a CompletionList whose items
            // are used.
            for (item in if (items.isLeft) items.left else items.right.items) {
                // The documentation symbol is the lookup object so that the documentation provider
                // can recover it; the item's label is the lookup string.
                result.addElement(LookupElementBuilder.create(LanguageServerDocumentationSymbol(configuration, item), item.label))
            }
        }
    }
}
