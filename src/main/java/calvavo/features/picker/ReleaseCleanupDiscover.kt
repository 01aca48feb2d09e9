/*
 * Invoking it runs the owning session's cleanup discovery over the outer dialog panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class ReleaseCleanupDiscover(
    private val owner: PickerIntegration.Session,
    private val dialog: UIPanelAPI,
) : () -> Unit {

    override fun invoke() {
        owner.cleanup.discover(dialog)
    }
}
