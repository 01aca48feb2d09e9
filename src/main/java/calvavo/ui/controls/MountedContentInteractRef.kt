/*
 * Function object that forwards to the region's contentInteract and returns its Boolean result.
 */
package calvavo.ui.controls

private class MountedContentInteractRef(private val region: MountedFilterRegion) : () -> Boolean {
    override fun invoke(): Boolean = region.contentInteract()
}
