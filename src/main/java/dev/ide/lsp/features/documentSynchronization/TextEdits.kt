/*
 * Applies a batch of text edits to a document under write access the caller already holds. Each
 * edit's range, taken either from an LSP range through the position encoding or from a plain text
 * range, is first turned into a RangeMarker. The markers are then applied in order as an insert, a
 * delete or a replace.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.TextEdit

object TextEdits {
  fun applyTextEditsInWriteAction(
    document: Document,
    positionEncoding: PositionEncoding,
    textEdits: Collection<TextEdit>,
  ) {
    if (textEdits.isEmpty()) return

    // All markers are created before any edit is applied, so every range refers to the original
    // text.
    val clientNewRangeMarker = textEdits.map {
      document.createRangeMarker(positionEncoding.rangeToTextRange(document, it.range)) to it.newText
    }

    applyRangeMarkersWithTextInWriteAction(document, clientNewRangeMarker)
  }

  fun applyTextEditsInWriteAction(
    document: Document,
    textEdits: Collection<Pair<TextRange, String>>,
  ) {
    if (textEdits.isEmpty()) return

    val clientNewRangeMarker = textEdits.map { (range, string) ->
      document.createRangeMarker(range) to string
    }

    applyRangeMarkersWithTextInWriteAction(document, clientNewRangeMarker)
  }

  fun applyRangeMarkersWithTextInWriteAction(
    document: Document,
    textEdits: Collection<Pair<RangeMarker, String>>,
  ) {
    ThreadingAssertions.assertWriteAccess()

    if (textEdits.isEmpty()) return

    for ((range, text) in textEdits) {
      // A marker's range shifts with earlier edits; e.g. inserting 2 characters at offset 0 moves
      // a marker at 5..8 to 7..10.
      val textRange = range.textRange
      when {
        // An empty range with empty text changes nothing and is skipped.
        textRange.isEmpty -> if (text.isNotEmpty()) document.insertString(textRange.startOffset, text)
        text.isEmpty() -> document.deleteString(textRange.startOffset, textRange.endOffset)
        else -> document.replaceString(textRange.startOffset, textRange.endOffset, text)
      }
    }
  }
}
