/*
 * Tests of UiResourceScope, the keyed two-phase cleanup (retire, then release) that every mounted
 * control, tree page and prepared content of ui/controls owns its native panels through.
 */
package calvavo.controls

import calvavo.ui.controls.UiResourceScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UiResourceScopeTest {
    @Test
    fun `close retires every entry before releasing any, both newest first`() {
        val order = mutableListOf<String>()
        val scope = UiResourceScope()
        // Each entry takes a key, an optional retire callback and a release callback.
        scope.own("a", { order += "retire a" }) { order += "release a" }
        scope.own("b", { order += "retire b" }) { order += "release b" }

        scope.close()

        assertEquals(listOf("retire b", "retire a", "release b", "release a"), order)
        assertTrue(scope.isClosed)
        assertTrue(scope.pendingKeys.isEmpty())
    }

    @Test
    fun `a failing release does not stop the others and stays pending for the next close`() {
        val released = mutableListOf<String>()
        var failOnce = true
        val scope = UiResourceScope()
        scope.own("first") { released += "first" }
        scope.own("flaky") {
            if (failOnce) {
                failOnce = false
                throw IllegalStateException("boom")
            }
            released += "flaky"
        }
        scope.own("last") { released += "last" }

        // The failed release is rethrown only after the remaining releases have run, so "last" and
        // "first" are still released.
        val error = assertThrows(IllegalStateException::class.java) { scope.close() }
        assertEquals("boom", error.message)
        assertEquals(listOf("last", "first"), released)
        assertEquals(listOf("flaky"), scope.pendingKeys)
        assertFalse(scope.isClosed)

        // The second close runs only the entry that is still pending, then marks the scope closed.
        scope.close()
        assertEquals(listOf("last", "first", "flaky"), released)
        assertTrue(scope.isClosed)
    }

    @Test
    fun `failures are reported once with the later ones suppressed`() {
        val scope = UiResourceScope()
        scope.own("one") { throw IllegalStateException("one") }
        scope.own("two") { throw IllegalArgumentException("two") }

        // Releases run newest first, so "two" fails first and is the error that is thrown, with
        // "one" attached as suppressed.
        val error = assertThrows(IllegalArgumentException::class.java) { scope.close() }
        assertEquals("two", error.message)
        assertEquals(listOf("one"), error.suppressed.map { it.message })
    }

    @Test
    fun `keys are unique and a retired scope takes no new entries`() {
        val scope = UiResourceScope()
        scope.own("key") {}
        // A duplicate key and a blank key are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { scope.own("key") {} }
        assertThrows(IllegalArgumentException::class.java) { scope.own(" ") {} }

        scope.retire()
        assertTrue(scope.isRetired)
        // Once retired, the scope refuses new entries with IllegalStateException instead.
        assertThrows(IllegalStateException::class.java) { scope.own("other") {} }
    }

    @Test
    fun `a close asked for while retiring runs when the retire pass ends`() {
        val order = mutableListOf<String>()
        val scope = UiResourceScope()
        scope.own("entry", {
            order += "retire"
            // Calling close from inside a retire callback does not release anything at once; the
            // request is held until the retire pass has finished.
            scope.close()
            order += "after close request"
        }) { order += "release" }

        scope.retire()

        assertEquals(listOf("retire", "after close request", "release"), order)
        assertTrue(scope.isClosed)
    }
}
