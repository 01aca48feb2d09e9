package calvavo.features.targettest

/**
 * Enabled check for a target slot that always reports true.
 */
internal object TargetSlotEnabled6 : () -> Boolean {
    override fun invoke(): Boolean = true
}
