/*
 * Reports whether a hull mod source row is available by asking the row's content object about its
 * panel.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

internal class RowAvailability(
    private val rowContents: HullModSourceContent,
    private val rowPanel: CustomPanelAPI
) : () -> Boolean {
    override fun invoke() = rowContents.isAvailable(rowPanel)
}
