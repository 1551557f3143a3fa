/*
 * Wraps a language server symbol as a navigation target. The symbol's pointer is used for the
 * target's pointer and the symbol itself for its presentation. Navigation opens the symbol's file
 * at its range.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Pointer
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.platform.backend.navigation.NavigationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import dev.ide.lsp.impl.SymbolPresenter

/** Navigates to the range of a language server symbol. */
data class LanguageServerSymbolNavigationTarget(val symbol: LanguageServerSymbol) : NavigationTarget {
    /**
     * Dereferencing depends on the symbol's pointer, which gives null once the symbol's file is
     * gone.
     */
    override fun createPointer(): Pointer<out NavigationTarget> = SymbolNavigationTargetPointer(symbol.createPointer())

    override fun computePresentation(): TargetPresentation = SymbolPresenter.present(symbol)

    /**
     * Gives null when the server configuration or the file for the URI cannot be found; otherwise
     * the caret goes to the range's start.
     */
    override fun navigationRequest(): NavigationRequest? {
        val file = symbol.configurationId.find(symbol.project)?.findFile(symbol.documentUri) ?: return null
        return NavigationRequest.sourceNavigationRequest(symbol.project, file, symbol.documentTextRange.startOffset, symbol.documentTextRange)
    }
}
