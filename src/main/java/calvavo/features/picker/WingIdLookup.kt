/*
 * Reads a wing spec's id in the native equipment context, giving null if the read throws.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private object WingIdLookup : (FighterWingSpecAPI) -> String? {
    override fun invoke(it: FighterWingSpecAPI): String? =
        NativeEquipmentContext.run { runCatching { it.id }.getOrNull() }
}
