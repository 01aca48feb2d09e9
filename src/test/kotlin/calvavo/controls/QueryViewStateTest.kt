/*
 * Tests of QueryViewState, the state behind the search-as-you-type query view: only candidates
 * built for the current query revision are shown, arrow keys move over enabled results, and an
 * activation is accepted only for what is currently shown.
 */
package calvavo.controls

import calvavo.api.ui.ItemAction
import calvavo.api.ui.ItemActionKind
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemSnapshot
import calvavo.api.ui.QueryCandidates
import calvavo.api.ui.UiUpdateStatus
import calvavo.ui.controls.QueryViewState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every case here builds its own state, so a revision bump or a restart in one test never carries
 * into another.
 */
class QueryViewStateTest {
    /**
     * Wraps the cards in a snapshot of the "weapons" dataset at snapshotRevision and tags it with
     * the query revision it answers; the card count is passed as the last argument.
     */
    private fun candidates(queryRevision: Long, snapshotRevision: Long, vararg cards: ItemCard) =
        QueryCandidates(queryRevision, ItemSnapshot("weapons", snapshotRevision, cards.toList()), cards.size)

    // Query results are text rows.
    private fun card(key: String, enabled: Boolean = true) =
        ItemCard(key, key.uppercase(), enabled = enabled, textOnly = true)

    /**
     * The default revision of 1 matches the snapshot revision the tests below build, so only an
     * explicit other revision makes the action point at a different snapshot.
     */
    private fun activate(key: String, revision: Long = 1) =
        ItemAction(key, "weapons", revision, ItemActionKind.ACTIVATE, false, false, false)

    @Test
    fun `results for an older query revision are refused`() {
        val state = QueryViewState("las")
        // The first edit to new text returns true and moves the query revision from 0 to 1, which
        // is why revision 0 candidates are refused next; repeating the same text returns false and
        // leaves the revision alone.
        assertTrue(state.edited("lase"))
        assertFalse(state.edited("lase"))

        assertEquals(UiUpdateStatus.STALE, state.update(candidates(0, 1, card("a"))))
        // A refused update leaves nothing shown.
        assertNull(state.candidates)
        assertEquals(UiUpdateStatus.APPLIED, state.update(candidates(1, 1, card("a"))))
        // The same dataset only moves forward.
        assertEquals(UiUpdateStatus.STALE, state.update(candidates(1, 1, card("b"))))
        // Snapshot revision 2 is newer than the shown 1, so the same query revision applies again.
        assertEquals(UiUpdateStatus.APPLIED, state.update(candidates(1, 2, card("b"))))

        // After restart, revision 1 results are refused even with a newer snapshot, so restart
        // also moves the query revision past 1.
        state.restart()
        assertNull(state.candidates)
        assertEquals(UiUpdateStatus.STALE, state.update(candidates(1, 3, card("c"))))
    }

    @Test
    fun `navigation skips disabled results and stops at the ends`() {
        val state = QueryViewState("")
        state.update(
            candidates(
                0, 1,
                card("a"),
                card("b", enabled = false),
                card("c"),
            )
        )
        // With nothing highlighted, stepping up starts from the end at the last enabled card "c";
        // the next step up skips disabled "b" and lands on "a".
        state.navigate(-1)
        assertEquals("c", state.highlight)
        state.navigate(-1)
        assertEquals("a", state.highlight)
        // A step larger than the list clamps at the first or last enabled card instead of
        // wrapping.
        state.navigate(-5)
        assertEquals("a", state.highlight)
        state.navigate(5)
        assertEquals("c", state.highlight)
    }

    @Test
    fun `an activation is accepted only for an enabled item of what is shown now`() {
        val state = QueryViewState("")
        state.update(candidates(0, 1, card("a"), card("b", enabled = false)))
        val generation = state.generation

        assertTrue(state.accepts(activate("a"), 0, generation))
        assertFalse(state.accepts(activate("b"), 0, generation))
        assertFalse(state.accepts(activate("a", revision = 2), 0, generation))
        assertFalse(state.accepts(activate("a"), 0, generation - 1))

        // After this edit the query revision is no longer 0, so the same arguments that were
        // accepted above are now refused.
        state.edited("x")
        assertFalse(state.accepts(activate("a"), 0, generation))
    }
}
