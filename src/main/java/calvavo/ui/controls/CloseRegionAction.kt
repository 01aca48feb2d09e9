/*
 * Wraps a mounted filter region as a no-argument callback that closes it.
 */
package calvavo.ui.controls

internal class CloseRegionAction(private val region: MountedFilterRegion) : () -> Unit {
    override fun invoke() {
        region.close()
    }
}
