/*
 * Predicate that passes only FighterWingSpecAPI values and rejects every other object read from
 * reflected fields.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

/** Keep only FighterWingSpecAPI values from reflected cargo/object fields. */
internal object RefitWingSpecFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        return value is FighterWingSpecAPI
    }
}
