/*
 * Tests of SelectionVisualGroup, which resyncs the highlight of the rows, tabs and group buttons
 * of ui/controls only when a selected value or an extra input has changed.
 */
package calvavo.controls

import calvavo.ui.controls.SelectionVisualGroup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SelectionVisualGroupTest {
    @Test
    fun `sync applies the members only when a selected value or an input changed`() {
        var selected = 1
        var style = "native"
        val applied = mutableListOf<Pair<String, Boolean>>()
        // The lambda lists extra inputs; a change in that list forces a reapply even when no
        // member's selected value moved.
        val group = SelectionVisualGroup<Boolean> { listOf(style) }
        group.add({ selected == 1 }) { applied += "one" to it }
        group.add({ selected == 2 }) { applied += "two" to it }

        assertTrue(group.sync())
        assertEquals(listOf("one" to true, "two" to false), applied)
        // Nothing changed since the last sync, so it returns false and calls no apply.
        assertFalse(group.sync())

        selected = 2
        assertTrue(group.sync())
        // Only one selected value moved, yet both members are applied again.
        assertEquals(listOf("one" to false, "two" to true), applied.drop(2))

        style = "luna"
        assertTrue(group.sync())
        // The style change alone reapplies both members, taking the log from 4 to 6 entries.
        assertEquals(6, applied.size)
        assertFalse(group.sync())
    }

    @Test
    fun `adding, removing or invalidating forces the next sync to reapply`() {
        var calls = 0
        val group = SelectionVisualGroup<Int>()
        // The handle returned by add removes the member when closed.
        val first = group.add({ 0 }) { calls++ }
        group.sync()
        assertEquals(1, calls)

        group.invalidate()
        assertTrue(group.sync())
        assertEquals(2, calls)

        group.add({ 1 }) { calls++ }
        assertTrue(group.sync())
        // After an add, every member is applied, so the count goes up by two.
        assertEquals(4, calls)

        first.close()
        assertTrue(group.sync())
        assertEquals(5, calls)
    }

    @Test
    fun `an apply that changes the membership leaves the group dirty`() {
        val group = SelectionVisualGroup<Int>()
        var added = false
        group.add({ 0 }) {
            if (!added) {
                added = true
                group.add({ 1 }) {}
            }
        }
        // The first sync adds a member from inside an apply, so it stays dirty; the second applies
        // both, and only the third finds nothing to do.
        assertTrue(group.sync())
        assertTrue(group.sync())
        assertFalse(group.sync())
    }
}
