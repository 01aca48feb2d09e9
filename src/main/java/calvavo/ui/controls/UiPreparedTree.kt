/*
 * Describes a prepared UI tree with required lifecycle, advance, input and render methods, plus
 * optional update, scroll and content-state hooks that default to doing nothing or returning
 * empty.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiTreeBindings
import calvavo.ui.layout.UiTreePlan

internal interface UiPreparedTree {
    fun setAvailability(enabled: Boolean, visible: Boolean) = Unit

    fun activate()

    fun published() = Unit

    fun deactivate()

    fun reactivate()

    fun advance(amount: Float)

    fun processInput(events: List<InputEventAPI>)

    fun render()

    /**
     * The default returns false for every plan and key set.
     */
    fun updateStates(plan: UiTreePlan, keys: Set<String>): Boolean = false

    /**
     * The default returns null, offering no UiPreparedChange.
     */
    fun prepareUpdate(
        plan: UiTreePlan,
        budget: UiBudget,
        affected: Set<String>,
        replacements: Set<String>,
        bindings: UiTreeBindings? = null,
    ): UiPreparedChange? = null

    /**
     * The default accepts every update, whatever the plan, budget or key sets.
     */
    fun allowsUpdate(
        plan: UiTreePlan,
        budget: UiBudget,
        affected: Set<String>,
        replacements: Set<String>,
        bindings: UiTreeBindings? = null,
    ): Boolean = true

    fun hasPendingCleanup(): Boolean = false

    /**
     * Scroll state is keyed by string; the default reports none, and restoreScroll ignores its
     * map.
     */
    fun scrollState(): Map<String, UiTreeScrollState> = emptyMap()

    fun restoreScroll(state: Map<String, UiTreeScrollState>) = Unit

    fun invalidateInput(keys: Set<String>) = Unit

    fun adoptPlan(plan: UiTreePlan) = Unit

    fun adoptBindings(bindings: UiTreeBindings) = Unit

    fun contentState(): Map<String, UiTreeContentState> = emptyMap()
}
