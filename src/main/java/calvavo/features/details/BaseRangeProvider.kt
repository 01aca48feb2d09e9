/*
 * Supplies a fighter wing's range exactly as the spec holds it, with no ship modifiers applied.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class BaseRangeProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.range
}
