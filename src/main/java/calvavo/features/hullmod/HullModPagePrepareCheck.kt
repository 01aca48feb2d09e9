/*
 * Lets the page view prepare only while the sidebar surface can, checked each call.
 */
package calvavo.features.hullmod

internal class HullModPagePrepareCheck(
    private val surface: HullModSidebarBuilder.Surface,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return surface.canPrepare()
    }
}
