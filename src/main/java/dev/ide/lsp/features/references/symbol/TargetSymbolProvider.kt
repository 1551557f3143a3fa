package dev.ide.lsp.features.references.symbol

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/** Finds the symbols at a place and the symbols a server says they refer to. */
internal interface TargetSymbolProvider {
    fun getProject(): Project

    /**
     * The symbols at the place, one per server that takes part.
     */
    suspend fun findSourceSymbols(): List<LanguageServerSourceSymbol>

    /**
     * Called once per server with all source symbols; the result is what that server says they
     * refer to.
     */
    suspend fun searchTargetSymbols(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        sourceSymbols: List<LanguageServerSourceSymbol>,
    ): List<LanguageServerTargetSymbol>
}
