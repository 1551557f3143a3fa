/*
 * Keeps a source symbol's location as a smart file range with its names and a URI pointer, and
 * rebuilds a LanguageServerSourceSymbol on demand.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Pointer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.SmartPsiFileRange
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

internal class SourceSymbolPointer(
    val configurationId: LanguageServerConfigurationId,
    val fileRange: SmartPsiFileRange,
    val containerName: String,
    val qualifiedName: String,
    val uriPointer: Pointer<DocumentUri>
) : Pointer<LanguageServerSourceSymbol> {
    override fun dereference(): LanguageServerSourceSymbol? {
        // Gives null when the range no longer resolves or the URI pointer yields nothing.
        // Otherwise the rebuilt symbol takes the range's current offsets, which follow edits.
        return fileRange.psiRange?.let { psiRange ->
            uriPointer.dereference()?.let {
                LanguageServerSourceSymbol(
                    fileRange.project, configurationId, it,
                    TextRange(psiRange.startOffset, psiRange.endOffset),
                    containerName,
                    qualifiedName,
                )
            }
        }
    }

}
