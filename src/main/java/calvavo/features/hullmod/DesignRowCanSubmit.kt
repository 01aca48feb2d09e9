/*
 * Wraps one design panel as a no-argument check that asks its source contents whether that panel
 * can be submitted.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

internal class DesignRowCanSubmit(
    private val sourceContents: HullModSourceContent,
    private val designPanel: CustomPanelAPI,
) : () -> Boolean {
    override fun invoke() = sourceContents.canSubmit(designPanel)
}
