/*
 * Tests the filter rules the picker buttons rest on: availability choices (a second click returns
 * to all), the weapon type toggle (a lone offered type stays chosen) and the single wing role.
 */
package calvavo.picker

import com.fs.starfarer.api.combat.WeaponAPI.WeaponType
import com.fs.starfarer.api.loading.WingRole
import calvavo.features.picker.WeaponState
import calvavo.features.picker.WingState
import calvavo.search.Availability
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PickerStateRulesTest {
    @Test
    fun `availability toggles between one choice and all, and all lights only allowed choices`() {
        // A new state is ALL, so every allowed choice shows as selected.
        val state = WingState()
        assertTrue(state.availabilitySelected(Availability.INVENTORY))
        // A choice that is not allowed never lights, even under ALL.
        assertFalse(state.availabilitySelected(Availability.INVENTORY, allowed = false))
        state.toggleAvailability(Availability.BLACK_MARKET)
        assertEquals(Availability.BLACK_MARKET, state.availability)
        assertFalse(state.availabilitySelected(Availability.INVENTORY))
        // Toggling the chosen availability a second time returns to ALL.
        state.toggleAvailability(Availability.BLACK_MARKET)
        assertEquals(Availability.ALL, state.availability)
    }

    @Test
    fun `a weapon type clears only while more than one type is offered`() {
        val state = WeaponState()
        val offered = setOf(WeaponType.BALLISTIC, WeaponType.ENERGY)
        // With no type chosen, each offered type shows as selected. MISSILE is not offered, so it
        // shows false.
        assertTrue(state.weaponTypeSelected(WeaponType.ENERGY, offered))
        assertFalse(state.weaponTypeSelected(WeaponType.MISSILE, offered))
        state.toggleWeaponType(WeaponType.ENERGY, offered)
        assertEquals(WeaponType.ENERGY, state.weaponKind)
        assertFalse(state.weaponTypeSelected(WeaponType.BALLISTIC, offered))
        // With two types offered, toggling ENERGY again clears it to null.
        state.toggleWeaponType(WeaponType.ENERGY, offered)
        assertNull(state.weaponKind)
        // With ENERGY as the only offered type, the first toggle chooses it from null and the
        // second keeps it.
        state.toggleWeaponType(WeaponType.ENERGY, setOf(WeaponType.ENERGY))
        state.toggleWeaponType(WeaponType.ENERGY, setOf(WeaponType.ENERGY))
        assertEquals(WeaponType.ENERGY, state.weaponKind)
    }

    @Test
    fun `choosing a wing role leaves only that role accepted, and null accepts all`() {
        val state = WingState()
        assertNull(state.wingRole)
        state.wingRole = WingRole.BOMBER
        assertEquals(WingRole.BOMBER, state.wingRole)
        assertTrue(state.acceptsRole(WingRole.BOMBER))
        assertFalse(state.acceptsRole(WingRole.FIGHTER))
        state.wingRole = null
        // A null role accepts every WingRole.
        assertTrue(WingRole.values().all(state::acceptsRole))
    }
}
