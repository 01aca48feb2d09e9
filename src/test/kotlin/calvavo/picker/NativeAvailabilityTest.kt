/*
 * Tests how the picker drives the game's availability checkboxes (ids 3 to 5: inventory, public
 * market, black market) and reads the chosen availability back from them.
 */
package calvavo.picker

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.features.picker.NativePicker
import calvavo.search.Availability
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NativeAvailabilityTest {
    // A filter panel shaped like the game's: checkboxes addressed by id.
    class FilterPanel : UIComponentAPI {
        /**
         * All three boxes start checked, which reads as ALL.
         */
        val checked = mutableMapOf(3 to true, 4 to true, 5 to true)
        /**
         * An id missing from the map counts as unchecked.
         */
        fun isChecked(id: Int): Boolean = checked[id] == true
        fun setChecked(id: Int, value: Boolean) { checked[id] = value }
        /**
         * Throws, so a test fails if the picker asks this panel for its position.
         */
        override fun getPosition(): PositionAPI = throw UnsupportedOperationException()
        override fun getOpacity(): Float = 1f
        override fun setOpacity(opacity: Float) {}
        override fun advance(amount: Float) {}
        override fun processInput(events: List<InputEventAPI>) {}
        override fun render(alphaMult: Float) {}
    }

    @Test
    fun `one availability checks only its own box and reads back as the same choice`() {
        val panel = FilterPanel()
        NativePicker.setAvailability(panel, Availability.PUBLIC_MARKET)
        // PUBLIC_MARKET leaves only box 4 checked.
        assertEquals(mapOf(3 to false, 4 to true, 5 to false), panel.checked)
        assertEquals(Availability.PUBLIC_MARKET, NativePicker.availabilityMode(panel))
        NativePicker.setAvailability(panel, Availability.ALL)
        assertEquals(mapOf(3 to true, 4 to true, 5 to true), panel.checked)
    }

    @Test
    fun `no box or several boxes checked read as all`() {
        val panel = FilterPanel()
        // Two boxes checked (3 and 5) are read as ALL, not as one choice.
        panel.checked[4] = false
        assertEquals(Availability.ALL, NativePicker.availabilityMode(panel))
        // No box checked also reads as ALL.
        panel.checked.keys.forEach { panel.checked[it] = false }
        assertEquals(Availability.ALL, NativePicker.availabilityMode(panel))
    }
}
