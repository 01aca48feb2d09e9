/*
 * Supplies a one-element key list holding the current RefitSettings.colorStyle.
 */
package calvavo.ui.controls

import calvavo.configuration.RefitSettings

internal object SelectionGroupProvider : () -> List<Any> {
    override fun invoke(): List<Any> = listOf(RefitSettings.colorStyle)
}
