/*
 * Reports a weapon-type button as selected when its type is the chosen one, or when nothing is
 * chosen and the type is among the session's current kinds.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import kotlin.jvm.functions.Function0

/** Selected-state check for a weapon-type button, evaluated against the current kinds. */
internal class WeaponKindSelectedCheck(
    private val state: WeaponState,
    private val kind: WeaponAPI.WeaponType,
    private val session: PickerIntegration.Session,
    private val availableKinds: Set<WeaponAPI.WeaponType>,
) : Function0<Boolean> {
    /** Check the selected state for the current weapon type. */
    override fun invoke(): Boolean {
        // A null selection therefore shows every current kind as selected.
        return state.weaponKind == kind || (state.weaponKind == null &&
            WeaponPickerLayout.prepareCurrentKinds(session, availableKinds).contains(kind))
    }
}
