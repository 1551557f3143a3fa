/*
 * Offers a tree-based structure view for any file that some server's documentSymbol support
 * covers. The first matching configuration is captured in the builder, and it creates the
 * structure view model for this file and editor. No client feature is required, since null is
 * passed for it.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** The structure view of a file whose server has document symbols. */
class LanguageServerStructureViewFactory : PsiStructureViewFactory {
    override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
        val file = psiFile.virtualFile ?: return null
        // When several servers qualify, only the first one found feeds the structure view.
        val configuration = LanguageServerManager.getInstance(psiFile.project)
            .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.documentSymbol, null) }
            .firstOrNull() ?: return null
        return object : TreeBasedStructureViewBuilder() {
            /**
             * Each model is built for the configuration chosen when the builder was made, not
             * looked up again.
             */
            override fun createStructureViewModel(editor: Editor?): StructureViewModel =
                LanguageServerStructureViewModel(configuration, psiFile, editor!!)
        }
    }
}
