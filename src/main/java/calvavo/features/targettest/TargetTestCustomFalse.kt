/*
 * Shared no-argument predicate that always returns false.
 */
package calvavo.features.targettest

internal data object TargetTestCustomFalse : () -> Boolean {
    override fun invoke() = false
}
