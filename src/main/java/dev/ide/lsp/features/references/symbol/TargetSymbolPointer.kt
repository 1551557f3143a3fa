/*
 * Restores a target symbol from a smart file range, working out its document URI afresh through
 * the configuration each time. The source URI and source range are kept exactly as captured.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Pointer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.SmartPsiFileRange
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

internal class TargetSymbolPointer(
    val configurationId: LanguageServerConfigurationId,
    val fileRange: SmartPsiFileRange,
    val containerName: String,
    val qualifiedName: String,
    val sourceDocumentUri: DocumentUri,
    val sourceTextRange: TextRange,
) : Pointer<LanguageServerTargetSymbol> {
    override fun dereference(): LanguageServerTargetSymbol? {
        // Null if the range has lost its file, or if the configuration id no longer finds a
        // configuration in the project.
        val uri = fileRange.virtualFile?.let { file ->
            configurationId.find(fileRange.project)?.let {
                it.uriFromClient(file)
            }
        }
        // A symbol is built only when both the URI and the PSI range resolve. Its range uses the
        // current offsets, while sourceTextRange is passed on unchanged.
        return uri?.let { documentUri ->
            fileRange.psiRange?.let { psiRange ->
                LanguageServerTargetSymbol(
                    fileRange.project,
                    configurationId,
                    documentUri,
                    TextRange(psiRange.startOffset, psiRange.endOffset),
                    containerName,
                    qualifiedName,
                    sourceDocumentUri,
                    sourceTextRange,
                )
            }
        }
    }

}
