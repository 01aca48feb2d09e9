/*
 * Wraps one design panel as a no-argument check that asks its source contents whether that panel
 * is available.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

internal class DesignRowIsAvailable(
    private val sourceContents: HullModSourceContent,
    private val designPanel: CustomPanelAPI,
) : () -> Boolean {
    override fun invoke() = sourceContents.isAvailable(designPanel)
}
