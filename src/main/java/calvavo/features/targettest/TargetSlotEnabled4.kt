package calvavo.features.targettest

/**
 * Enabled check for a target slot that always reports true.
 */
internal object TargetSlotEnabled4 : () -> Boolean {
    override fun invoke(): Boolean = true
}
