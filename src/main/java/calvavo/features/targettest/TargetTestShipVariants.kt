/*
 * Maps catalog ids to ship variants. Ids that start with the private prefix stand for a bare hull
 * and get an empty variant of that hull, and any other id is looked up as an existing variant.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipVariantAPI

internal object TargetTestShipVariants {
    private const val HULL_PREFIX: String = "calvavo:empty-hull:"

    fun emptyHullId(hullId: String): String = HULL_PREFIX + hullId

    /**
     * Takes both lookups as parameters, so prefix handling can run without game settings.
     */
    internal fun <T> resolveWith(
        id: String,
        loaded: (String) -> T,
        empty: (String) -> T
    ): T {
        // For example, emptyHullId("x") gives an id that passes "x" to empty.
        return if (id.startsWith(HULL_PREFIX)) empty(id.removePrefix(HULL_PREFIX))
        else loaded(id)
    }

    fun resolve(id: String): ShipVariantAPI =
        resolveWith(
            id,
            loaded = { variantId -> Global.getSettings().getVariant(variantId) },
            empty = { hullId ->
                Global.getSettings().createEmptyVariant(
                    "calvavo_target_$hullId",
                    Global.getSettings().getHullSpec(hullId)
                )
            }
        )
}
