/*
 * Creates a new target browser each time it is invoked, for one catalog kind.
 */
package calvavo.features.targettest

import calvavo.ui.dialogs.SelectionContent

// Builds the target browser for the given catalog kind.
internal class TargetBrowserFactory(
    private val command: TargetTestCatalogKind,
    private val dialog: TargetTestRefitDialog,
) : () -> SelectionContent<TargetTestProfile> {
    /**
     * observe and inputSurface are read at each call, so the browser gets the dialog's values
     * current at that moment.
     */
    override fun invoke(): SelectionContent<TargetTestProfile> =
        TargetTestTargetBrowser(command, dialog.observe, dialog.inputSurface)
}
