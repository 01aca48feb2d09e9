/*
 * Holds one catalog entry shown in dialog lists: its id, label, search document, facets, icon,
 * tooltip and optional range. The constructor checks its arguments, while the internal spec and
 * blueprint fields start null and are filled in after construction.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI

import java.util.Collections

import calvavo.api.search.SearchDocument

/** Typed catalog content for dialog lists. */
class CatalogEntry @JvmOverloads constructor(
    val id: String,
    val label: String,
    val document: SearchDocument,
    facets: Map<String, Set<String>>,
    val icon: String,
    val tooltip: String,
    val range: Float? = null,
) {
    /**
     * Copies each value set into a read-only LinkedHashSet, which keeps first-seen order and drops
     * duplicates, so later changes to the caller's sets do not show here.
     */
    val facets: Map<String, Set<String>> =
        Collections.unmodifiableMap(
            facets.mapValues { (_, values) -> Collections.unmodifiableSet(LinkedHashSet(values)) })
    /** Loader specs this entry was built from. */
    internal var nativeWeapon: WeaponSpecAPI? = null
    internal var nativeWing: FighterWingSpecAPI? = null
    internal var nativeHull: ShipHullSpecAPI? = null
    internal var nativeHullmod: HullModSpecAPI? = null

    /** Blueprint metadata of this entry. */
    internal var blueprintCategory: String? = null
    internal var blueprintItemId: String? = null
    internal var blueprintTargetId: String? = null
    internal var deploymentPoints: Float? = null

    init {
        // Blank ids or labels are rejected with IllegalArgumentException.
        require(id.isNotBlank() && label.isNotBlank())
        // NaN, infinities and negative ranges are rejected, while null means the entry has no
        // range.
        require(range == null || (range.isFinite() && range >= 0f))
    }
}
