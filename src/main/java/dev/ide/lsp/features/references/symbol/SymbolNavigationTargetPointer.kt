/*
 * Wraps a pointer to a language-server symbol and rebuilds a fresh navigation target from it each
 * time it still resolves.
 */
package dev.ide.lsp.features.references.symbol

import com.intellij.model.Pointer

/**
 * As a data class, two instances are equal when their wrapped pointers are equal.
 */
data class SymbolNavigationTargetPointer(val pointer: Pointer<out LanguageServerSymbol>) : Pointer<LanguageServerSymbolNavigationTarget> {

    override fun dereference(): LanguageServerSymbolNavigationTarget? {
        // Null when the underlying symbol can no longer be restored.
        return pointer.dereference()?.let {
            LanguageServerSymbolNavigationTarget(it)
        }
    }

    override fun toString(): String {
        // Prefix first, then the wrapped pointer's own string form.
        return prefix + pointer + ""
    }

    companion object {
        // Decoded once when the class is loaded
        private val prefix: String = run {
            val chars = "".toCharArray()
            for (i in chars.indices) {
                val modkey = when (i % 7) {
                    0 -> 81
                    1 -> 18
                    2 -> 92
                    3 -> 47
                    4 -> 33
                    5 -> 74
                    else -> 69
                }
                chars[i] = (chars[i].code xor (modkey xor 57)).toChar()
            }
            String(chars)
        }
    }

}
