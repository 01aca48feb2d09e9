/*
 * Applies a prepared tree update as one step, or rolls it back. commit runs the nested proposals
 * and moves fragment slots between the shared fragments map and the retired and staged lists. It
 * then retires, activates and closes slots, reorders native children, refreshes state, and
 * repositions and resizes the panels. It records the new plan and budget last. close undoes only
 * an uncommitted update, and the shared committed flag makes close a no-op once commit has
 * started.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiTreeBindings
import calvavo.game.ui.NativeLayerOrder
import calvavo.ui.layout.UiTreePlacement
import calvavo.ui.layout.UiTreePlan

private class UiTreePreparedUpdate(
    private val committed: Ref.BooleanRef,
    private val proposals: List<UiPreparedChange>,
    private val kind: UiTreeNativeBackend.UpdateKind,
    private val scope: UiTreeNativeBackend.PrepareNativeScope,
    private val plan: UiTreePlan,
    private val bindings: UiTreeBindings,
    private val removals: Map<String, UiTreeNativeBackend.FragmentSlot>,
    private val additions: LinkedHashMap<String, UiTreeNativeBackend.FragmentSlot>,
    private val old: UiTreePlacement,
    private val next: UiTreePlacement,
    private val containerSurface: Ref.ObjectRef<CustomPanelAPI?>,
    private val currentBudget: Ref.ObjectRef<UiBudget>,
    private val budget: UiBudget,
    private val root: CustomPanelAPI,
    private val backend: UiTreeNativeBackend,
    private val currentPlan: Ref.ObjectRef<UiTreePlan?>,
    private val fragments: LinkedHashMap<String, UiTreeNativeBackend.FragmentSlot>,
    private val retiredFragments: MutableList<UiTreeNativeBackend.FragmentSlot>,
    private val stagedFragments: MutableList<UiTreeNativeBackend.FragmentSlot>,
) : UiPreparedChange {
    override fun commit() {
        // A second commit throws IllegalStateException. The flag is set before any work, so a
        // commit that fails partway still counts as committed and close will not roll it back.
        check(!committed.element)
        committed.element = true
        proposals.forEach { it.commit() }
        if (kind == UiTreeNativeBackend.UpdateKind.CONTENT) {
            // For CONTENT updates, retained content must exist here, or the !! throws after the
            // flag is already set.
            val live = scope.retainedContent(plan, bindings)!!.second
            if (live.phase == UiTreeNativeBackend.LeasePhase.ACTIVE) live.publicationPending = true
        }
        // Map bookkeeping happens before any lifecycle call. Each removed slot waits in
        // retiredFragments until its close succeeds.
        removals.forEach { (key, slot) ->
            fragments.remove(key)
            retiredFragments += slot
        }
        // Leaving stagedFragments means close no longer treats the slot as an uncommitted
        // addition.
        additions.forEach { (key, slot) -> fragments[key] = slot; stagedFragments -= slot }
        // Collect every failure so that all slots get a chance to retire, activate and close.
        val errors = ArrayList<Throwable>()
        // Removals retire first, then additions activate, then removals close.
        removals.values.forEach { slot -> runCatching { slot.retire() }.exceptionOrNull()?.let(errors::add) }
        additions.values.forEach { slot ->
            runCatching { slot.current?.content?.activate() }.exceptionOrNull()?.let(errors::add)
        }
        // A slot whose close throws stays in retiredFragments.
        removals.values.forEach { slot -> runCatching { slot.close(); retiredFragments -= slot }.exceptionOrNull()?.let(errors::add) }
        // Failures after the first are attached to it as suppressed, skipping repeats of the same
        // instance.
        errors.firstOrNull()?.also { first -> errors.drop(1).filter { it !== first }.forEach(first::addSuppressed); throw first }
        // Reorder native children only when the child key order actually changed.
        if (kind == UiTreeNativeBackend.UpdateKind.CONTAINER &&
            old.children.map { it.node.key } != next.children.map { it.node.key }
        ) {
            val surface = containerSurface.element ?: error("Required value was null.")
            NativeLayerOrder.orderLocalChildren(
                surface,
                next.children.mapNotNull { placement -> fragments[placement.node.key]?.current?.backend?.nativeSurface }
            )
        }
        if (kind == UiTreeNativeBackend.UpdateKind.STATE &&
            !UiTreeChanges.samePayload(old.node, next.node)
        ) scope.updateStates(plan, setOf(next.node.key))
        // The root moves only when x or y changed, for example when the budget goes from (0,0) to
        // (0,40).
        if (currentBudget.element.x != budget.x || currentBudget.element.y != budget.y) root.position.inTL(budget.x, budget.y)
        // When the root is the container, it takes the plan bounds. Otherwise the root takes the
        // budget size and the container takes the plan bounds.
        if (containerSurface.element === root)
            backend.resizeIfChanged(root, next.bounds.width, next.bounds.height)
        else
            backend.resizeIfChanged(root, budget.width, budget.height)
        containerSurface.element.takeIf { it !== root }?.also {
            backend.resizeIfChanged(it, next.bounds.width, next.bounds.height)
        }
        // These are stored last, so any earlier throw leaves the previous plan and budget in
        // place.
        currentPlan.element = plan
        currentBudget.element = budget
    }

    override fun close() {
        // Rollback closes proposals, then staged additions, each in reverse order.
        if (committed.element) return
        // Roll back in reverse order, then rethrow the first failure with the rest suppressed.
        (proposals.asReversed().mapNotNull { runCatching(it::close).exceptionOrNull() } +
            additions.values.toList().asReversed().mapNotNull { slot ->
                runCatching { slot.close(); stagedFragments -= slot }.exceptionOrNull()
            }).also { errors -> errors.firstOrNull()?.also { first -> errors.drop(1).filter { it !== first }.forEach(first::addSuppressed); throw first } }
    }
}
