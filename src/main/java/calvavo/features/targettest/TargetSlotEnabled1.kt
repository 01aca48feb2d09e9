/*
 * Enabled check for a target slot that always reports true.
 */
package calvavo.features.targettest

internal object TargetSlotEnabled1 : () -> Boolean {
    override fun invoke(): Boolean = true
}
