/*
 * Test of the rule behind the numbered item-group buttons: a click selects that group, and a
 * click on the group already selected clears the selection.
 */
package calvavo.controls

import calvavo.ui.controls.ItemGroupControl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ItemGroupSelectionTest {
    @Test
    fun `a group button selects its group and a second click clears it`() {
        assertEquals(3, ItemGroupControl.toggleSelection(null, 3))
        assertEquals(3, ItemGroupControl.toggleSelection(5, 3))
        assertNull(ItemGroupControl.toggleSelection(3, 3))
    }
}
