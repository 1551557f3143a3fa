/*
 * Exception that takes a fixed fallback message when its text is null.
 */
package dev.ide.lsp.impl

internal class LanguageServerException2(text: String? = null) : Exception(text ?: MESSAGE) {
    private companion object {
        const val MESSAGE = ""
    }
}
