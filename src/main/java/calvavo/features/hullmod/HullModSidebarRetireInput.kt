/*
 * Deferred no-argument action that calls retireInput on the given sidebar surface.
 */
package calvavo.features.hullmod

internal class HullModSidebarRetireInput(private val surface: HullModSidebarBuilder.Surface) : Function0<Unit> {
    override fun invoke() {
        surface.retireInput()
    }
}
