/*
 * Tests of the dialog host the mod and other mods open dialogs through: a dialog's selection
 * reaches the listener once the content closes, and the host's refusals (bad request, busy, invalid
 * host, no modal lease) and failure path.
 */
package calvavo.production

import calvavo.api.dialogs.DialogContent
import calvavo.api.dialogs.DialogListener
import calvavo.api.dialogs.DialogOpenStatus
import calvavo.ui.dialogs.DialogHostCore
import com.fs.starfarer.api.input.InputEventAPI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DialogHostCoreTest {
    /**
     * The test sets selection and isClosed itself to act as the user. close only records disposal.
     */
    class Content : DialogContent<String> {
        override var selection: String? = null
        override var isClosed = false
        var disposed = false
        override fun advance(amount: Float) {}
        override fun render() {}
        override fun processInput(events: List<InputEventAPI>) {}
        override fun close() {
            disposed = true
        }
    }

    /**
     * Records each callback as a string, in order, so a test can compare the whole sequence.
     */
    class Listener : DialogListener<String> {
        val calls = mutableListOf<String>()
        override fun selected(value: String) {
            calls += "selected:$value"
        }
        override fun cancelled() {
            calls += "cancelled"
        }
        override fun failed(reason: String) {
            calls += "failed:$reason"
        }
    }

    /**
     * lease returns a release callback, or null for no modal lease, and by default grants a no-op
     * one. valid tells whether the host can be used.
     */
    private fun host(lease: () -> (() -> Unit)? = { {} }, valid: () -> Boolean = { true }) =
        DialogHostCore("test-mod", lease, { _, _ -> }, valid)

    @Test
    fun `a selection reaches the listener once the content closes, and the host takes a new dialog`() {
        val host = host()
        val content = Content()
        val listener = Listener()
        val opened = host.open("pick", { content }, listener)
        assertEquals(DialogOpenStatus.OPENED, opened.status)
        assertNotNull(opened.handle)
        // While the content is open, advance calls no listener.
        host.advance(0.016f)
        assertTrue(listener.calls.isEmpty())
        content.selection = "weapon_a"
        content.isClosed = true
        // The close is noticed on the next advance: the listener gets the selection and the
        // content is disposed.
        host.advance(0.016f)
        assertEquals(listOf("selected:weapon_a"), listener.calls)
        assertTrue(content.disposed)
        // After closing, the host takes a new dialog instead of answering BUSY.
        assertEquals(DialogOpenStatus.OPENED, host.open("pick", { Content() }, Listener()).status)
    }

    @Test
    fun `a content closed without a selection is cancelled`() {
        val host = host()
        val content = Content()
        val listener = Listener()
        host.open("pick", { content }, listener)
        content.isClosed = true
        // A content closed with a null selection gives cancelled.
        host.advance(0f)
        assertEquals(listOf("cancelled"), listener.calls)
    }

    @Test
    fun `refusals - blank purpose, a second dialog, an unusable host`() {
        // A purpose of only whitespace counts as blank.
        assertEquals(DialogOpenStatus.INVALID_REQUEST, host().open(" ", { Content() }, Listener()).status)
        val busy = host()
        busy.open("pick", { Content() }, Listener())
        // A second open is BUSY while the first dialog is open, whatever its purpose.
        assertEquals(DialogOpenStatus.BUSY, busy.open("other", { Content() }, Listener()).status)
        assertEquals(DialogOpenStatus.INVALID_HOST, host(valid = { false }).open("pick", { Content() }, Listener()).status)
    }

    @Test
    fun `without a modal lease no content is built`() {
        var built = false
        // With no lease the result is BUSY and the factory is never called.
        val result = host(lease = { null }).open("pick", { built = true; Content() }, Listener())
        assertEquals(DialogOpenStatus.BUSY, result.status)
        assertFalse(built)
    }

    @Test
    fun `a failing factory reports FAILED and tells the listener on the next frame`() {
        val host = host()
        val listener = Listener()
        // A throwing factory gives FAILED at once, but the listener hears of it on the next
        // advance. The reason is the exception's simple name, a colon and its message.
        val result = host.open("pick", { throw IllegalStateException("boom") }, listener)
        assertEquals(DialogOpenStatus.FAILED, result.status)
        assertTrue(listener.calls.isEmpty())
        host.advance(0f)
        assertEquals(listOf("failed:IllegalStateException:boom"), listener.calls)
    }

    @Test
    fun `closing the handle disposes the content without a listener call`() {
        val host = host()
        val content = Content()
        val listener = Listener()
        val handle = host.open("pick", { content }, listener).handle!!
        // Closing the handle disposes the content at once. The later advance calls no listener.
        handle.close()
        assertTrue(content.disposed)
        assertFalse(handle.isOpen)
        host.advance(0f)
        assertTrue(listener.calls.isEmpty())
    }
}
