/*
 * Groups LSP diagnostics so they can be looked up by range. The RangeIndex base gets each
 * diagnostic's range from rangeOf and tests ranges with rangesOverlap. The of factory returns a
 * shared empty lookup for an empty list.
 */
package dev.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.api.lsp4j.Ranges
import dev.ide.lsp.impl.EmptyRangeLookup
import dev.ide.lsp.impl.ListRangeLookup
import dev.ide.lsp.impl.RangeIndex
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.Range

/**
 * Grouping of diagnostics by their [Range]
 */
class DiagnosticsGrouping(values: List<Diagnostic>) : RangeIndex<Range, Diagnostic>(values) {

    override fun rangeOf(value: Diagnostic): Range {
        return value.range
    }

    /**
     * Two ranges overlap when they are equal or when either one contains the start or end position
     * of the other.
     */
    override fun rangesOverlap(first: Range, second: Range): Boolean {
        if (first == second) return true
        if (Ranges.contains(first, second.start)) return true
        if (Ranges.contains(first, second.end)) return true
        if (Ranges.contains(second, first.start)) return true
        if (Ranges.contains(second, first.end)) return true
        return false
    }

    companion object {
        /**
         * Creates a new instance containing the given [diagnostics] to allow
         * for look-up by [Range]
         */
        fun of(diagnostics: List<Diagnostic>): ListRangeLookup<Range, Diagnostic> {
            // An empty list gets the EmptyRangeLookup object, so no index is built.
            if (diagnostics.isEmpty()) return EmptyRangeLookup
            return DiagnosticsGrouping(diagnostics)
        }
    }
}
