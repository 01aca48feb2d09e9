/*
 * Shared predicate for native buttons that always returns false.
 */
package calvavo.features.targettest

internal data object TargetTestNativeButtonFalse : () -> Boolean {
    override fun invoke() = false
}
