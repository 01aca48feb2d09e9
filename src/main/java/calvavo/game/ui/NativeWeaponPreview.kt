/*
 * Builds a throwaway weapon for previewing a weapon choice in one refit slot, without changing the
 * displayed ship. It reads the display's ship through a reflective getShip call and requires its
 * variant to still match the binding's. It also requires the weapon spec to fit the slot. It then
 * clones the slot, creates a fake weapon on the display ship and points the weapon's slot field at
 * the clone. Each failed condition throws IllegalStateException with a short code.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI

object NativeWeaponPreview {
  fun create(binding: NativeRefitSimulator.Binding, slotId: String, id: String): WeaponAPI {
    val display =
      GameAccess.getMethodsMatching(binding.display, "getShip", 0).single().invoke(binding.display)
        as ShipAPI
    // Identity passes at once; otherwise an equal but distinct variant object passes when the
    // canonical JSON of both variants is equal.
    check(
      display.variant === binding.variant ||
        NativeRefitSimulator.canonical(display.variant.toJSONObject()) ==
          NativeRefitSimulator.canonical(binding.variant.toJSONObject())
    ) {
      "preview_variant_changed"
    }
    val sourceSlot = checkNotNull(binding.variant.getSlot(slotId))
    check(sourceSlot.weaponFits(Global.getSettings().getWeaponSpec(id))) {
      "preview_slot_incompatible"
    }
    val previewSlot =
      (GameAccess.getMethodsMatching(sourceSlot, "clone", 0).first().invoke(sourceSlot) as WeaponSlotAPI)
    // The clone must be a new object that keeps the same id.
    check(previewSlot !== sourceSlot && previewSlot.id == slotId) {
      "preview_slot_clone_failed"
    }
    val weapon = Global.getCombatEngine().createFakeWeapon(display, id)
    // The weapon must report the display ship as its owner yet not be one of its installed
    // weapons.
    check(weapon.ship === display && display.getAllWeapons().none { it === weapon }) {
      "preview_weapon_not_virtual"
    }
    // Swap the fake weapon's slot reference for the cloned slot so the preview never touches the real one.
    val slotField =
      GameAccess.getFieldsMatching(weapon, type = WeaponSlotAPI::class.java, searchSuperclass = true).filter {
        // Static fields are dropped, and single() throws unless exactly one instance field of this
        // type remains.
        !it.isStatic
      }.single()
    slotField.set(weapon, previewSlot)
    // Reading the slot back through the getter confirms that the field written is the one the API
    // exposes.
    check(weapon.slot === previewSlot) { "preview_slot_bind_failed" }
    return weapon
  }
}
