package dev.ide.lsp.impl

import com.intellij.platform.backend.presentation.TargetPresentation
import dev.ide.lsp.features.references.symbol.LanguageServerSymbol

/** Shows a language server symbol by its name, in its container. */
object SymbolPresenter {
    /**
     * The qualified name is the main text; the container name is shown beside it.
     */
    fun present(symbol: LanguageServerSymbol): TargetPresentation =
        TargetPresentation.builder(symbol.qualifiedName).containerText(symbol.containerName).presentation()
}
