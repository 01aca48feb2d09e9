package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import kotlin.jvm.functions.Function0

/** Availability check for a weapon-type button, evaluated against the current kinds. */
internal class WeaponKindAvailableCheck(
    private val kind: WeaponAPI.WeaponType,
    private val session: PickerIntegration.Session,
    private val availableKinds: Set<WeaponAPI.WeaponType>,
) : Function0<Boolean> {
    /** Check availability for the current weapon type. */
    override fun invoke(): Boolean =
        WeaponPickerLayout.prepareCurrentKinds(session, availableKinds)
            .contains(kind)
}
