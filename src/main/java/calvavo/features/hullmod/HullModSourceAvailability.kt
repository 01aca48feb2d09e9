/*
 * Asks the shared source contents, on every call, whether this row's panel is available.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

internal class HullModSourceAvailability(
    private val sourceContents: HullModSourceContent,
    private val panel: CustomPanelAPI,
) : () -> Boolean {

    override fun invoke(): Boolean = sourceContents.isAvailable(panel)
}
