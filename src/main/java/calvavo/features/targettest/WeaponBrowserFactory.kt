/*
 * Creates a new weapon browser per call for one side, reading the dialog's observe value at that
 * moment.
 */
package calvavo.features.targettest

import calvavo.ui.dialogs.SelectionContent

// Builds the weapon browser for the given side.
internal class WeaponBrowserFactory(
    private val side: TargetTestSelection.Side,
    private val dialog: TargetTestRefitDialog,
) : () -> SelectionContent<String> {
    override fun invoke(): SelectionContent<String> = TargetTestWeaponBrowser(side, dialog.observe)
}
