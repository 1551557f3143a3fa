/*
 * Tests whether an LSP position falls inside an LSP range.
 */
package dev.j_a.ide.lsp.api.lsp4j

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

object Ranges {
    /** Whether [position] lies in [range], both ends included. */
    fun contains(range: Range, position: Position): Boolean =
        !position.isBefore(range.start) && !range.end.isBefore(position)

    /**
     * Orders by line first; character only decides on the same line.
     */
    private fun Position.isBefore(other: Position) = line < other.line || line == other.line && character < other.character
}
