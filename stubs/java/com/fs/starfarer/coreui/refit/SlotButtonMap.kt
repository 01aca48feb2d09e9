/*
 * Stand-in (the game cannot be had here) for the part of the game's refit ship display that Java
 * cannot declare: its method named `new`, which maps one of the display's slot buttons to the
 * weapon slot it shows. ShipDisplay extends this class.
 */
package com.fs.starfarer.coreui.refit

import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.ui.interfacenew

open class SlotButtonMap : interfacenew() {
    fun new(button: Any?): WeaponSlotAPI? = (button as? SlotButton)?.takeIf { it.listener === this }?.slot
}
