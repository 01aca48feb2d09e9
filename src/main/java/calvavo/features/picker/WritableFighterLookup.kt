/*
 * Checks picker write permission for a panel's fighter, passing null unless its session is
 * write-authorized.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private object WritableFighterLookup : (UIPanelAPI) -> Boolean {
    override fun invoke(it: UIPanelAPI): Boolean = PickerIntegration.pickerWritesAllowed(PickerIntegration.sessions[it]?.takeIf(PickerIntegration.Session::writeAuthorized)?.fighter)
}
