/*
 * Reports enabled only when the spec flag and the supplied check both hold.
 */
package calvavo.ui.controls

internal class EnabledAnd(
    private val spec: FilterRow.ButtonSpec,
    private val enabled: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = spec.enabled && enabled()
}
