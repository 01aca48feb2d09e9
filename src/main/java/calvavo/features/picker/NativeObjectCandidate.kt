/*
 * Decides which values found during the object walk get queued: engine API objects, UI components,
 * containers and any class from the game's own com.fs.starfarer package.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI

/** Queue only values that can contribute native engine semantics. */
internal object NativeObjectCandidate : (Any) -> Boolean {
    override fun invoke(candidate: Any): Boolean {
        // Containers pass so that their elements can be unpacked on the next level, and the
        // package-name test catches engine classes that implement none of the listed interfaces.
        return candidate is WeaponAPI ||
            candidate is ShipAPI ||
            candidate is FighterWingSpecAPI ||
            candidate is UIComponentAPI ||
            candidate is Collection<*> ||
            candidate is Map<*, *> ||
            candidate is Array<*> ||
            candidate.javaClass.name.startsWith("com.fs.starfarer")
    }
}
