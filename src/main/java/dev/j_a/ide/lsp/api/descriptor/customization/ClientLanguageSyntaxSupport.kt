package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement

/** How the client finds names and their elements in the files of a server; by default identifiers are Java-like words. */
open class ClientLanguageSyntaxSupport {
    /** The name at [offset] of the file, empty when there is none. */
    open fun findElementName(file: PsiFile, offset: Int, document: Document): String =
        identifierRange(document.charsSequence, offset)?.subSequence(document.charsSequence)?.toString() ?: ""

    /** The file range of the name at [offset] of the element's text. */
    open fun findElementRange(element: PsiElement, offset: Int): TextRange? =
        identifierRange(element.containingFile.fileDocument.charsSequence, element.textRange.startOffset + offset)

    /** Whether the element is the definition of a symbol. */
    open fun isDefinition(element: PsiElement): Boolean = false

    /** The element named by [range]; a fake one when the PSI has none and [createFakeElement]. */
    open fun findNameIdentifierElement(file: PsiFile, range: TextRange, createFakeElement: Boolean): PsiElement? =
        if (createFakeElement) NamedLanguageServerFakePsiElement(file, range, range.subSequence(file.fileDocument.charsSequence).toString(), null) else null

    /**
     * Null when the offset lies outside the file.
     */
    open fun findElementAt(file: PsiFile, offset: Int): PsiElement? = file.findElementAt(offset)

    /** The range of the identifier at or just before [offset], as [identifierPattern] (word characters by default) matches it. */
    open fun findIdentifierRange(document: Document, offset: Int, identifierPattern: Regex?): TextRange? =
        (identifierPattern ?: Regex("\\w+")).findAll(document.charsSequence)
            .firstOrNull { offset in it.range.first..it.range.last + 1 }
            ?.let { TextRange(it.range.first, it.range.last + 1) }

    /**
     * Null when neither side of the offset is an identifier character.
     */
    private fun identifierRange(text: CharSequence, offset: Int): TextRange? {
        // Clamped, so a negative offset or one past the end looks at the text's edge instead of
        // throwing.
        var start = offset.coerceIn(0, text.length)
        var end = start
        // Scans both ways from the offset, so a caret just after a word finds it: "foo" with
        // offset 3 gives 0..3.
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
