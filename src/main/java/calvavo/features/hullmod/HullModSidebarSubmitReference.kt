/*
 * Forwards a submitted action to a HullModSidebarTypeActions instance; the cast throws for any
 * other instance.
 */
package calvavo.features.hullmod

internal class HullModSidebarSubmitReference(
    private val instance: Any
) : (() -> Unit) -> Unit {
    override fun invoke(p0: () -> Unit) {
        (instance as TypeViewportTraceActions).submit(p0)
    }
}
