/*
 * Function object that forwards to the region's interact and returns its Boolean result.
 */
package calvavo.ui.controls

private class BindingInteractRef(private val region: MountedFilterRegion) : () -> Boolean {
    override fun invoke(): Boolean = region.interact()
}
