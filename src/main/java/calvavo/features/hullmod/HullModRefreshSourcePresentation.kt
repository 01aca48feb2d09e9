/*
 * Single stateless object; invoking it does nothing.
 */
package calvavo.features.hullmod

internal object HullModRefreshSourcePresentation : () -> Unit {

    override fun invoke() {}
}
