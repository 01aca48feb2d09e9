/*
 * Stateless singleton action that asks HullModUI to remember hull mod sources.
 */
package calvavo.features.hullmod

internal object RememberSourcesAction : () -> Unit {
    override fun invoke() {
        HullModUI.rememberHullmodSources()
    }
}
