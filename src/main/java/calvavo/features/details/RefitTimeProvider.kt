/*
 * Supplies a fighter wing's refit time, reading it from the spec each time it is invoked.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.FighterWingSpecAPI

internal class RefitTimeProvider(private val spec: FighterWingSpecAPI) : (() -> Float?) {
    override fun invoke(): Float? = spec.refitTime
}
