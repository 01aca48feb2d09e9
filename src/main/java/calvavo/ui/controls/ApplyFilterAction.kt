/*
 * Pushes the captured search text, mod set and design set into the region's session.
 */
package calvavo.ui.controls

internal class ApplyFilterAction(
    private val region: MountedFilterRegion,
    private val text: String,
    private val mods: Set<String>,
    private val designs: Set<String>
) : () -> Unit {
    override fun invoke() {
        // The additional value is read from the session at call time, so it passes through
        // unchanged.
        region.session.update(text, region.session.additional, mods, designs)
    }
}
