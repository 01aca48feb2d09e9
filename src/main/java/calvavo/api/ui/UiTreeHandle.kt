/*
 * Exposes a mounted UI tree as dialog content and as a content lease, delegating almost every call
 * to the mounted tree's runtime. Updates are built on the current plan's revision, and that same
 * revision is passed to mounted.update as the expected one.
 */
package calvavo.api.ui

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.api.dialogs.DialogContent
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.controls.UiTreeChanges
import calvavo.ui.layout.UiGeometryCompilation

/** Public handle over a mounted UI tree's runtime. */
class UiTreeHandle internal constructor(private val mounted: MountedUiTree) :
    DialogContent<UiTreeAction>, UiContentLease {
    /**
     * Reports 0 when the runtime has no current plan.
     */
    override val contentHeight: Float
        get() = mounted.runtime.currentPlan()?.budget?.height ?: 0f

    override fun activate() {
        // Only a PREPARING tree is published here; if the runtime refuses to publish, activation
        // throws IllegalStateException.
        if (state() == UiTreeState.PREPARING && !publishPrepared()) error("child_tree_publish_refused")
    }

    override fun published() = mounted.runtime.publishContent()

    internal fun publishPrepared(): Boolean = mounted.runtime.publishPrepared()

    internal fun acceptsInput(): Boolean = mounted.runtime.acceptsInput()

    internal fun inputAdmission(): UiInputAdmission = mounted.runtime.inputAdmission()

    fun identity(): Long = mounted.runtime.identity

    fun revision(): Long = mounted.runtime.revision

    /**
     * Rebuilds the current description from the plan, asks UiTreeChanges for a revision one higher
     * that revises contents for the given binding ids, and applies it against the current
     * revision. Returns CLOSED when there is no plan.
     */
    internal fun updateContents(bindingIds: Set<String>): UiUpdateStatus {
        val plan = mounted.runtime.currentPlan() ?: return UiUpdateStatus.CLOSED
        val update = UiTreeChanges.reviseContents(
            UiTreeDescription(plan.revision, plan.root.node),
            plan.revision + 1L,
            bindingIds,
        )
        return mounted.update(plan.revision, update)
    }

    internal fun updateGeometry(
        geometry: UiGeometryCompilation,
        bindingIds: Set<String>,
        bindings: UiTreeBindings,
        hostChange: UiPreparedChange? = null,
    ): UiUpdateStatus {
        val plan = mounted.runtime.currentPlan() ?: return UiUpdateStatus.CLOSED
        // Unlike updateContents, this takes its new description from the geometry compilation, and
        // the current description is handed in alongside it as an extra argument.
        val update = UiTreeChanges.reviseContents(
            geometry.description,
            plan.revision + 1L,
            bindingIds,
            UiTreeDescription(plan.revision, plan.root.node),
        )
        // The update is rewrapped so that it carries the supplied bindings; it declares no
        // replacement keys.
        val coherent = UiTreeUpdate(
            update.description,
            update.changedKeys,
            bindings = bindings,
        )
        // The hostChange overload is used only when a host change was supplied; both calls pass
        // the compiled geometry's budget.
        return if (hostChange == null) mounted.update(plan.revision, coherent, geometry.budget)
        else mounted.update(plan.revision, coherent, geometry.budget, hostChange)
    }

    fun state(): UiTreeState = mounted.runtime.state

    /**
     * Changing one flag re-sends the other flag unchanged, because the runtime sets both together.
     */
    override fun setEnabled(value: Boolean) = mounted.runtime.setAvailability(value, mounted.runtime.isVisible)

    fun isEnabled(): Boolean = mounted.runtime.isEnabled

    var isVisible: Boolean
        get() = mounted.runtime.isVisible
        set(value) = mounted.runtime.setAvailability(mounted.runtime.isEnabled, value)

    internal fun setAvailability(enabled: Boolean, visible: Boolean) =
        mounted.runtime.setAvailability(enabled, visible)

    fun scrollOffset(key: String): Float? = mounted.runtime.scrollOffset(key)

    fun restoreScrollOffset(expectedRevision: Long, key: String, offset: Float): UiUpdateStatus =
        mounted.runtime.restoreScrollOffset(expectedRevision, key, offset)

    fun bounds(key: String): UiNodeBounds? = mounted.runtime.currentPlan()?.byKey?.get(key)?.bounds

    fun boundsInRoot(key: String): UiNodeBounds? = mounted.runtime.currentPlan()?.boundsInRoot(key)

    fun update(expectedRevision: Long, update: UiTreeUpdate): UiUpdateStatus =
        mounted.update(expectedRevision, update)

    fun update(expectedRevision: Long, update: UiTreeUpdate, budget: UiBudget): UiUpdateStatus =
        mounted.update(expectedRevision, update, budget)

    internal fun update(
        expectedRevision: Long,
        update: UiTreeUpdate,
        budget: UiBudget,
        hostChange: UiPreparedChange,
    ): UiUpdateStatus = mounted.update(expectedRevision, update, budget, hostChange)

    fun resize(budget: UiBudget): UiUpdateStatus = mounted.resize(budget)

    override fun deactivate() = mounted.runtime.deactivate()

    override fun reactivate() = mounted.runtime.reactivate()

    /**
     * Calls made through the handle tag the runtime with MANUAL drive mode, and render and
     * processInput do the same.
     */
    override fun advance(amount: Float) = mounted.runtime.advance(amount, UiTreeDriveMode.MANUAL)

    override fun render() = mounted.runtime.render(UiTreeDriveMode.MANUAL)

    override fun processInput(events: List<InputEventAPI>) = mounted.runtime.processInput(events, UiTreeDriveMode.MANUAL)

    /**
     * Always null; this content has no selection.
     */
    override val selection: UiTreeAction? get() = null
    /**
     * CLOSING still counts as open; only CLOSED reports closed.
     */
    override val isClosed: Boolean get() = state() == UiTreeState.CLOSED

    override fun close() = mounted.close()

    /**
     * Explicitly uses the UiContentLease default for saveState.
     */
    override fun saveState(): Any? = super<UiContentLease>.saveState()
}
