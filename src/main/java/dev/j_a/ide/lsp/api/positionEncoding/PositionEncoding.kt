/*
 * Converts between document offsets and LSP positions in a chosen unit. Each conversion walks one
 * line from its start, code point by code point, adding what each code point costs in the
 * encoding; the top-level functions only forward to the enum.
 */
package dev.j_a.ide.lsp.api.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * The unit in which a language server counts the characters of a [Position]: UTF-8 bytes, UTF-16 chars or
 * code points. Conversions clamp to the document, so that any position maps to a valid offset.
 */
enum class PositionEncoding(val kind: String) {
    UTF8("utf-8"), UTF16("utf-16"), UTF32("utf-32");

    /**
     * Units per code point, e.g. U+00E9 costs 2 in UTF-8 and 1 in UTF-16, while a code point above
     * U+FFFF costs 4, 2 and 1.
     */
    private fun units(codePoint: Int): Int = when (this) {
        UTF8 -> when {
            codePoint < 0x80 -> 1
            codePoint < 0x800 -> 2
            codePoint < 0x10000 -> 3
            else -> 4
        }
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    fun offsetToPosition(document: Document, offset: Int): Position {
        val text = document.charsSequence
        // Out-of-range offsets snap to the document's start or end instead of failing.
        val clamped = offset.coerceIn(0, text.length)
        val line = document.getLineNumber(clamped)
        var index = document.getLineStartOffset(line)
        var character = 0
        // An offset inside a surrogate pair counts the whole pair, since each step covers a full
        // code point.
        while (index < clamped) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    fun positionToOffset(document: Document, position: Position): Int =
        positionToOffset(document, position.line, position.character)

    fun positionToOffset(document: Document, line: Int, character: Int): Int {
        // Lines before the document map to offset 0 and lines past it to the text length.
        if (line < 0) return 0
        if (line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val end = document.getLineEndOffset(line)
        var index = document.getLineStartOffset(line)
        var counted = 0
        while (index < end) {
            val codePoint = Character.codePointAt(text, index)
            // A character that lands inside a multi-unit code point snaps back to its start: in
            // UTF-8 on the line "aé", character 2 gives the offset of é; a character past the line
            // end stops at the line end.
            if (counted + units(codePoint) > character) break
            counted += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return index
    }

    /**
     * A server range whose end precedes its start becomes an empty range at the start.
     */
    fun rangeToTextRange(document: Document, range: Range): TextRange {
        val start = positionToOffset(document, range.start)
        return TextRange(start, maxOf(start, positionToOffset(document, range.end)))
    }

    fun textRangeToRange(document: Document, textRange: TextRange): Range =
        Range(offsetToPosition(document, textRange.startOffset), offsetToPosition(document, textRange.endOffset))

    companion object {
        /** The encoding a server chose; the LSP default is UTF-16. */
        fun fromKind(kind: String?): PositionEncoding = entries.firstOrNull { it.kind == kind } ?: UTF16
    }
}

fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range): TextRange =
    encoding.rangeToTextRange(document, range)

fun textRangeToRange(encoding: PositionEncoding, document: Document, textRange: TextRange): Range =
    encoding.textRangeToRange(document, textRange)

fun offsetToPosition(encoding: PositionEncoding, document: Document, offset: Int): Position =
    encoding.offsetToPosition(document, offset)
