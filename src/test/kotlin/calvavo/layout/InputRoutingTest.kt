/*
 * Shortcuts and input routing: the shortcut catalogue, scoped dispatch through an input session,
 * the deferred action queue and the close host that modal dialogs use.
 */
package calvavo.layout

import calvavo.ui.input.ActionCategory
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.CloseActionHost
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.input.DetailKeyBinding
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputActions
import calvavo.ui.input.InputScope
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.KeyEdge
import calvavo.ui.input.KeyInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.input.Keyboard

/**
 * Tests the input layer. InputActions resolves a key event to an action id for a scope and
 * category. InputSession dispatches keys through registered scopes and hands commands to a queue.
 * DeferredUiActions and CloseActionHost hold work until their advance call runs it.
 * DetailKeyBinding normalizes the detail key. down() builds a key-down KeyInput, so each case
 * varies only the code, modifiers and repeat flag.
 */
class InputRoutingTest {
    private fun down(code: Int, modifiers: Int = 0, repeat: Boolean = false) =
        KeyInput(code, KeyEdge.DOWN, repeat, modifiers)

    @Test
    fun `close host closes on Escape and on an element request, only on the next advance`() {
        var closes = 0
        // closes counts each run of the close callback, so the assertions can tell a request apart
        // from its effect.
        val host = CloseActionHost({ true }) { closes++ }
        // request returns true but does not close anything; the close runs on the following
        // advance, so the count stays at 0 until then.
        assertTrue(host.request())
        assertEquals(0, closes)
        host.advance(0f)
        assertEquals(1, closes)
        // Escape fed through the host's binding queues a close the same way request does, and the
        // next advance raises the count to 2.
        assertTrue(host.binding.trigger(ActionInvocation(ActionOrigin.KEYBOARD, key = down(Keyboard.KEY_ESCAPE))))
        host.advance(0f)
        assertEquals(2, closes)
        // After cancelInput, request returns false and the next advance runs nothing, so the count
        // stays at 2.
        host.cancelInput()
        assertFalse(host.request())
        host.advance(0f)
        assertEquals(2, closes)
    }

    @Test
    fun `catalogue resolves keys by scope, category and modifiers`() {
        // The same Escape key resolves to CLOSE in the modal command scope and to EDIT_ESCAPE in
        // the text editor scope. The pair of scope and category chooses the action.
        assertEquals(InputActionId.CLOSE, InputActions.resolve(down(Keyboard.KEY_ESCAPE), InputScope.MODAL, ActionCategory.COMMAND)?.id)
        assertEquals(InputActionId.EDIT_ESCAPE, InputActions.resolve(down(Keyboard.KEY_ESCAPE), InputScope.TEXT, ActionCategory.EDITOR)?.id)
        assertEquals(InputActionId.RESET, InputActions.resolve(down(Keyboard.KEY_R, KeyInput.CTRL), InputScope.PANEL, ActionCategory.COMMAND)?.id)
        // Plain R resolves to nothing in the panel scope; RESET needs the CTRL modifier bit.
        assertNull(InputActions.resolve(down(Keyboard.KEY_R), InputScope.PANEL, ActionCategory.COMMAND))
        // Editor keys repeat while held; group keys do not.
        assertEquals(InputActionId.EDIT_BACK, InputActions.resolve(down(Keyboard.KEY_BACK, repeat = true), InputScope.TEXT, ActionCategory.EDITOR)?.id)
        // A repeated key-down yields null for group keys. Number keys map to their group numbers,
        // and 0 gives 10.
        assertNull(InputActions.group(down(Keyboard.KEY_3, repeat = true)))
        assertEquals(3, InputActions.group(down(Keyboard.KEY_3)))
        assertEquals(10, InputActions.group(down(Keyboard.KEY_0)))
        // Tier up needs SHIFT with equals; the unshifted key resolves to nothing.
        assertEquals(InputActionId.TIER_UP, InputActions.resolve(down(Keyboard.KEY_EQUALS, KeyInput.SHIFT), InputScope.HOVER, ActionCategory.TIER)?.id)
        assertNull(InputActions.resolve(down(Keyboard.KEY_EQUALS), InputScope.HOVER, ActionCategory.TIER))
    }

    @Test
    fun `a blocking foreground scope stops lower scopes except for its passthrough actions`() {
        val queued = mutableListOf<InputSubmission<String>>()
        // Commands are not run at dispatch. They arrive at this lambda as InputSubmission objects,
        // so the test reads them from queued.
        val session = InputSession<String>({ queued += it })
        // The modal scope blocks lower scopes but lets GROUP_1 through. The hover scope below it
        // holds both group actions.
        val modal = session.scope(InputScope.MODAL, blocksLower = true, passthrough = setOf(InputActionId.GROUP_1))
        val hover = session.scope(InputScope.HOVER)
        session.register(InputActionId.GROUP_1, hover, command = { "group1" })
        session.register(InputActionId.GROUP_2, hover, command = { "group2" })
        session.foreground(modal, hover)
        val invocation = ActionInvocation(ActionOrigin.KEYBOARD)
        // Key 2 reaches only GROUP_2, which the modal scope blocks, so dispatch returns false and
        // nothing is queued. Key 1 reaches the passthrough GROUP_1, whose command is queued.
        assertFalse(session.dispatch(down(Keyboard.KEY_2), invocation))
        assertTrue(session.dispatch(down(Keyboard.KEY_1), invocation))
        assertEquals(listOf("group1"), queued.map { it.command })
        // Closing the session voids a submission that is already queued, so take returns null
        // afterwards.
        session.close()
        assertNull(queued.single().take())
    }

    @Test
    fun `deferred actions run on advance and are dropped when input is disabled`() {
        val ran = mutableListOf<String>()
        // Submitted actions wait for advance. Disabling drops what is pending, and enabling again
        // does not bring it back, so b never runs.
        val actions = DeferredUiActions()
        actions.submit { ran += "a" }
        assertTrue(ran.isEmpty())
        actions.advance(0f)
        assertEquals(listOf("a"), ran)
        actions.submit { ran += "b" }
        actions.setEnabled(false)
        actions.setEnabled(true)
        actions.advance(0f)
        assertEquals(listOf("a"), ran)
    }

    @Test
    fun `detail key falls back to left Alt for reserved or conflicting keys`() {
        // A right Alt binding is kept as is. Escape, left Control, a number key and null all
        // normalize to 56, the left Alt fallback the test title names.
        assertEquals(Keyboard.KEY_RMENU, DetailKeyBinding.normalize(Keyboard.KEY_RMENU))
        assertEquals(56, DetailKeyBinding.normalize(Keyboard.KEY_ESCAPE))
        assertEquals(56, DetailKeyBinding.normalize(Keyboard.KEY_LCONTROL))
        assertEquals(56, DetailKeyBinding.normalize(Keyboard.KEY_1))
        assertEquals(56, DetailKeyBinding.normalize(null))
        // matches treats left and right Alt as the same key, yet two zero codes do not match.
        assertTrue(DetailKeyBinding.matches(Keyboard.KEY_LMENU, Keyboard.KEY_RMENU))
        assertFalse(DetailKeyBinding.matches(0, 0))
    }
}
