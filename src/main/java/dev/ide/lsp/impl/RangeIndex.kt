package dev.ide.lsp.impl

/** Values looked up by the ranges they cover. */
interface ListRangeLookup<in R, out V> {
    /** The values whose range overlaps [range]. */
    fun findOverlapping(range: R): List<V>
}

/** A lookup over [values], each covering the range [rangeOf] gives it. */
abstract class RangeIndex<R, V>(private val values: List<V>) : ListRangeLookup<R, V> {
    /**
     * The range a value covers.
     */
    abstract fun rangeOf(value: V): R

    abstract fun rangesOverlap(first: R, second: R): Boolean

    /**
     * A linear scan over all values; matches keep their order in [values].
     */
    override fun findOverlapping(range: R): List<V> = values.filter { rangesOverlap(rangeOf(it), range) }
}

/** The lookup of no values. */
object EmptyRangeLookup : ListRangeLookup<Any?, Nothing> {
    /**
     * Serves any range and value type through the lookup's variance.
     */
    override fun findOverlapping(range: Any?): List<Nothing> = emptyList()
}
