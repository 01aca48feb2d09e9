/*
 * Like the dialog variant, but runs the session's cleanup discovery over the held inner panel.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class ReleaseInnerCleanupDiscover(
    private val owner: PickerIntegration.Session,
    private val inner: UIPanelAPI,
) : () -> Unit {

    override fun invoke() {
        owner.cleanup.discover(inner)
    }
}
