package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

/**
 * Predicate that asks PickerIntegration whether the captured picker currently accepts page
 * commands.
 */
internal class PickerPageCommandsCheck(private val picker: UIPanelAPI) : () -> Boolean {
    override fun invoke(): Boolean {
return PickerIntegration.acceptsPageCommands(
picker
)
 }
}
