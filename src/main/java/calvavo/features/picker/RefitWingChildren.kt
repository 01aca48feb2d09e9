/*
 * Yields the elements of a collection or array, nulls included, and yields an empty sequence for
 * any other value.
 */
package calvavo.features.picker

/** Expand collection/array children. */
internal object RefitWingChildren : (Any) -> Sequence<Any?> {
    override fun invoke(value: Any): Sequence<Any?> {
        return when (value) {
            is Collection<*> -> value.asSequence()
            is Array<*> -> value.asSequence()
            else -> emptySequence()
        }
    }
}
