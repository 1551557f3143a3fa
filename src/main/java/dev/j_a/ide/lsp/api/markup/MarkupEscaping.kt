package dev.j_a.ide.lsp.api.markup

/** Escapes text for the HTML of notifications and documentation. */
object MarkupEscaping {
    /**
     * & must be replaced first. Otherwise the &lt; written just before it would turn into
     * &amp;lt;.
     */
    fun escapeForHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
