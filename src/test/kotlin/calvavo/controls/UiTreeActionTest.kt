/*
 * Tests of how a click on a UI-tree button reaches the tree's owner: the backend reports
 * (key, actionId), UiTreeRuntime queues it and hands the owner one UiTreeAction on the next
 * advance; clicks that do not match an enabled button of the current plan are dropped.
 */
package calvavo.controls

import calvavo.api.ui.UiNodeBounds
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiUpdateStatus
import calvavo.ui.controls.UiPreparedTree
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.controls.UiTreeBackend
import calvavo.ui.controls.UiTreeRuntime
import calvavo.ui.layout.UiTreePlacement
import calvavo.ui.layout.UiTreePlan
import com.fs.starfarer.api.input.InputEventAPI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UiTreeActionTest {
    /**
     * A fake backend that keeps the click callback that prepare receives, so a test can fire
     * clicks by hand; the prepared tree it returns does nothing.
     */
    private class Backend : UiTreeBackend {
        lateinit var click: (String, String) -> Unit
        override fun prepare(description: UiTreeDescription, plan: UiTreePlan, resources: UiResourceScope, action: (String, String) -> Unit): UiPreparedTree {
            click = action
            return object : UiPreparedTree {
                override fun activate() = Unit
                override fun deactivate() = Unit
                override fun reactivate() = Unit
                override fun advance(amount: Float) = Unit
                override fun processInput(events: List<InputEventAPI>) = Unit
                override fun render() = Unit
            }
        }
    }

    /**
     * The description and the plan share the revision and place the single button "go" with action
     * "act.go" at the same bounds, so a click can match the button only through its key, its
     * action id and whether it is enabled.
     */
    private fun tree(revision: Long, enabled: Boolean = true): Pair<UiTreeDescription, UiTreePlan> {
        val button = UiNodes.button("go", "Go", "act.go", enabled = enabled)
        val root = UiNodes.column("root", listOf(button))
        val bounds = UiNodeBounds(0f, 0f, 100f, 20f)
        return UiTreeDescription(revision, root) to
            UiTreePlan(revision, UiTreePlacement(root, bounds, true, listOf(UiTreePlacement(button, bounds, true, emptyList()))))
    }

    /**
     * Mounts in MANUAL drive mode with an owner that always reports active content, records each
     * action it receives and then runs react.
     */
    private fun mounted(enabled: Boolean, react: (UiTreeAction) -> Unit = {}): Triple<UiTreeRuntime, Backend, MutableList<UiTreeAction>> {
        val (description, plan) = tree(0, enabled)
        val received = mutableListOf<UiTreeAction>()
        val owner = object : UiTreeOwner {
            override fun isContentActive() = true
            override fun action(value: UiTreeAction) { received += value; react(value) }
        }
        val backend = Backend()
        val runtime = UiTreeRuntime.mount(description, plan, backend, owner, UiTreeDriveMode.MANUAL)
        return Triple(runtime, backend, received)
    }

    @Test
    fun `a button click reaches the owner once with its key and action id`() {
        val (runtime, backend, received) = mounted(enabled = true)
        // The click is only queued here; the first advance delivers it, and the second delivers
        // nothing more, which shows the queue is emptied.
        backend.click("go", "act.go")
        runtime.advance(0.016f, UiTreeDriveMode.MANUAL)
        runtime.advance(0.016f, UiTreeDriveMode.MANUAL)
        assertEquals(listOf("go" to "act.go"), received.map { it.key to it.actionId })
    }

    @Test
    fun `a click with another action id or on a disabled button is dropped`() {
        val (runtime, backend, received) = mounted(enabled = true)
        // The key matches but the action id does not match the button's, so nothing is delivered.
        backend.click("go", "act.other")
        runtime.advance(0.016f, UiTreeDriveMode.MANUAL)
        // A second runtime whose button is disabled drops even a click that matches both key and
        // action id.
        val (disabled, disabledBackend, disabledReceived) = mounted(enabled = false)
        disabledBackend.click("go", "act.go")
        disabled.advance(0.016f, UiTreeDriveMode.MANUAL)
        assertEquals(0, received.size + disabledReceived.size)
    }

    @Test
    fun `an owner may answer an action by updating the tree`() {
        // The reaction needs the runtime, which exists only after mounted returns; it is assigned
        // before the click, so it is set by the time the action is delivered.
        lateinit var runtime: UiTreeRuntime
        val statuses = mutableListOf<UiUpdateStatus>()
        val (mountedRuntime, backend, _) = mounted(enabled = true) {
            val (description, plan) = tree(1)
            // The update is made from inside the owner's action handler during advance, and the
            // runtime still applies it.
            statuses += runtime.update(0, description, plan)
        }
        runtime = mountedRuntime
        backend.click("go", "act.go")
        runtime.advance(0.016f, UiTreeDriveMode.MANUAL)
        assertEquals(listOf(UiUpdateStatus.APPLIED), statuses)
    }
}
