/*
 * Enabled only while the shared active flag is set and the row accepts input.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class LunaTreeOptionEnabled(private val active: Ref.BooleanRef, private val filterRow: FilterRow) : () -> Boolean {
    override fun invoke(): Boolean = active.element && filterRow.inputEnabled
}
