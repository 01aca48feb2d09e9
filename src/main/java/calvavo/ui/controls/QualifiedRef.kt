/*
 * Function object that returns the region's qualified() result each time it is called.
 */
package calvavo.ui.controls

private class QualifiedRef(private val region: MountedFilterRegion) : () -> Boolean {
    override fun invoke(): Boolean = region.qualified()
}
