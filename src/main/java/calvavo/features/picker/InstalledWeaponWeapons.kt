/*
 * Maps a candidate to weapons: a weapon yields itself, a ship all its weapons (none if reading
 * them throws), anything else none.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI

internal object InstalledWeaponWeapons : (Any) -> Sequence<WeaponAPI> {
    override fun invoke(candidate: Any): Sequence<WeaponAPI> = when (candidate) {
        is WeaponAPI -> sequenceOf(candidate)
        is ShipAPI -> runCatching {
            candidate.allWeapons.asSequence()
        }.getOrDefault(emptySequence<WeaponAPI>())
        else -> emptySequence()
    }
}
