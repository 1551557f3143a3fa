/*
 * Looks up the library's message patterns, loading the bundle lazily on first use. A missing key
 * is used as the pattern itself.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

/** The library's messages, from `messages/LanguageServerBundle.properties`. */
object LanguageServerMessageBundle {
    private val bundle by lazy { ResourceBundle.getBundle("messages.LanguageServerBundle") }

    fun i18n(key: String, vararg params: Any): String {
        val pattern = if (bundle.containsKey(key)) bundle.getString(key) else key
        // Without params the pattern is returned unformatted, so quotes and braces in it stay as
        // written.
        return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
    }

    fun lazyI18n(key: String, vararg params: Any): Supplier<String> = Supplier { i18n(key, *params) }
}
