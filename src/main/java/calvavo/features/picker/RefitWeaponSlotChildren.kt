/*
 * Turns a collection or array into a sequence of its elements, nulls included, and any other value
 * yields an empty sequence.
 */
package calvavo.features.picker

/** Expand collection/array children. */
internal object RefitWeaponSlotChildren : (Any) -> Sequence<Any?> {
    override fun invoke(value: Any): Sequence<Any?> {
        return when (value) {
            is Collection<*> -> value.asSequence()
            is Array<*> -> value.asSequence()
            else -> emptySequence()
        }
    }
}
