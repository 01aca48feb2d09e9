/*
 * Supplies a fighter wing's refit time exactly as the spec holds it, with no ship modifiers
 * applied.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class BaseRefitProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.refitTime
}
