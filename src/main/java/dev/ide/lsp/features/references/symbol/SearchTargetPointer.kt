/*
 * Rebuilds a search target from a source symbol pointer, and gives null when that pointer does.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Pointer

internal class SearchTargetPointer(private val pointer: Pointer<out LanguageServerSourceSymbol>) : Pointer<LanguageServerSymbolSearchTarget> {
    override fun dereference(): LanguageServerSymbolSearchTarget? = pointer.dereference()?.let { LanguageServerSymbolSearchTarget(it) }
}
