package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

/** What the client knows of the syntax of the server's language. */
open class ClientLanguageSyntaxSupport {
    /** The range of the identifier at or just before [offset], as [identifierPattern] (word characters by default) matches it. */
    open fun findIdentifierRange(document: Document, offset: Int, identifierPattern: Regex?): TextRange? =
        (identifierPattern ?: Regex("\\w+")).findAll(document.charsSequence)
            .firstOrNull { offset in it.range.first..it.range.last + 1 }
            ?.let { TextRange(it.range.first, it.range.last + 1) }
}
