/*
 * Wraps one picker panel so that each call asks PickerIntegration whether it currently accepts
 * page commands.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

/**
 * Reports whether the picker currently accepts page commands.
 */
internal class PagePredicate(private val picker: UIPanelAPI) : () -> Boolean {

    override fun invoke(): Boolean = PickerIntegration.acceptsPageCommands(picker)
}
