/*
 * Handles weapon-type button clicks by toggling the single selected type held in the shared state,
 * where null means no single type is chosen.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import java.awt.Color
import kotlin.Pair
import kotlin.jvm.functions.Function1

/** Click handler for the weapon-type buttons. */
internal class WeaponKindSelection(
    private val kinds: List<Pair<WeaponAPI.WeaponType, Pair<String, Color>>>,
    private val state: WeaponState,
    private val session: PickerIntegration.Session,
    private val availableKinds: Set<WeaponAPI.WeaponType>,
) : Function1<Int, Unit> {
    /** Toggle the selected weapon type; a lone remaining type stays selected. */
    override fun invoke(index: Int) {
        val kind = kinds[index].first
        state.weaponKind =
            if (state.weaponKind == kind) {
                val currentKinds =
                    WeaponPickerLayout.prepareCurrentKinds(session, availableKinds)
                // Clicking the type that is already selected clears it only when more than one
                // type is currently offered; if it is the only type, it stays selected.
                if (currentKinds.size > 1) null else kind
            } else {
                kind
            }
    }
}
