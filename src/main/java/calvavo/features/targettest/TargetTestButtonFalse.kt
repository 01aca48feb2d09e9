/*
 * Shared no-argument predicate that always returns false for button checks.
 */
package calvavo.features.targettest

internal data object TargetTestButtonFalse : () -> Boolean {
    override fun invoke() = false
}
