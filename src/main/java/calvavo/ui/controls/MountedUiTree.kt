/*
 * Keeps a UI tree mounted in a native host panel and sends every later change through a
 * UiTreeRuntime, which owns the revision counter, the current plan and the lifecycle state. The
 * companion factories check that the requested budget fits inside the host's size, measure or
 * validate a plan, and give a native backend to the runtime. If preparation fails, the caller
 * still receives a handle that wraps the cleanup runtime inside UiTreeMountException. Instance
 * updates try, in order, a state-only update, an in-place content update and then a full
 * replacement, and they adopt new bindings only when a change returns APPLIED.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMeasurement
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.api.ui.UiTreeUpdate
import calvavo.api.ui.UiUpdateStatus
import calvavo.game.ui.NativePanelTree
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.layout.UiTreeCompiler
import calvavo.ui.layout.UiTreePlan

internal class MountedUiTree private constructor(
    private var host: UIPanelAPI?,
    private var bindings: UiTreeBindings?,
    val runtime: UiTreeRuntime,
) {
    /**
     * Tries a state-only update first. A null status from updateStates means that path cannot take
     * the update, so it is recompiled against the current plan's budget. A missing plan or budget
     * counts as CLOSED.
     */
    fun update(expected: Long, update: UiTreeUpdate): UiUpdateStatus =
        runtime.updateStates(expected, update) ?: run {
            val budget = runtime.currentPlan()?.budget ?: return UiUpdateStatus.CLOSED
            compileAndApply(expected, update, budget)
        }

    fun resize(budget: UiBudget): UiUpdateStatus {
        // Preflight is checked as a step from the current revision to the next, so a resize always
        // uses up one revision.
        runtime.preflight(runtime.revision, runtime.revision + 1L)?.let { return it }
        val plan = runtime.currentPlan() ?: return UiUpdateStatus.CLOSED
        val currentBudget = plan.budget
        // Budgets are compared field by field, and an identical x, y, width and height skips
        // recompilation. If the plan has no budget, any resize recompiles.
        if (
            currentBudget != null && currentBudget.x == budget.x && currentBudget.y == budget.y &&
            currentBudget.width == budget.width && currentBudget.height == budget.height
        ) return UiUpdateStatus.UNCHANGED
        // The current root node is sent again as a new description at revision+1 with no
        // replacement keys, so only the geometry changes.
        return compileAndApply(
            runtime.revision,
            UiTreeUpdate(UiTreeDescription(runtime.revision + 1L, plan.root.node), emptySet()),
            budget,
        )
    }

    fun update(expected: Long, update: UiTreeUpdate, budget: UiBudget): UiUpdateStatus {
        runtime.preflight(expected, update.description.revision)?.let { return it }
        val host = host ?: return UiUpdateStatus.CLOSED
        // The host must contain the explicit budget before any update path runs.
        if (!fits(host, budget)) {
            runtime.refused("host_budget", budget)
            return UiUpdateStatus.BUDGET_UNAVAILABLE
        }
        val plan = runtime.currentPlan()
        val currentBudget = plan?.budget
        val geometryAvailable = currentBudget != null && currentBudget.x == budget.x && currentBudget.y == budget.y &&
            currentBudget.width == budget.width && currentBudget.height == budget.height
        // The cheaper state-only path is tried only when the budget equals the plan's budget. A
        // different budget always forces recompilation.
        if (geometryAvailable) runtime.updateStates(expected, update)?.let { return it }
        return compileAndApply(expected, update, budget)
    }

    // Applies a content update together with a prepared change of the host.
    internal fun update(
        expected: Long,
        update: UiTreeUpdate,
        budget: UiBudget,
        hostChange: UiPreparedChange,
    ): UiUpdateStatus {
        runtime.preflight(expected, update.description.revision)?.let { return it }
        // There is no fits check here. With a host change pending, the host bounds are checked
        // after that change commits.
        return compileAndApply(expected, update, budget, hostChange)
    }

    private fun compileAndApply(
        expected: Long,
        update: UiTreeUpdate,
        budget: UiBudget,
        hostChange: UiPreparedChange? = null,
    ): UiUpdateStatus {
        val host = host ?: return UiUpdateStatus.CLOSED
        // Bindings supplied with the update take precedence over the stored ones. If neither
        // exists, the tree counts as closed.
        val nextBindings = update.bindings ?: bindings ?: return UiUpdateStatus.CLOSED
        if (hostChange == null && !fits(host, budget)) {
            runtime.refused("host_budget", budget)
            return UiUpdateStatus.BUDGET_UNAVAILABLE
        }
        val currentPlan = runtime.currentPlan() ?: return UiUpdateStatus.CLOSED
        // A broken update contract or missing content bindings is reported as STALE, not FAILED.
        try {
            UiTreeChanges.validate(currentPlan, update)
            nextBindings.requireContentBindings(update.description.root)
        } catch (_: IllegalArgumentException) {
            runtime.refused("update_contract", budget)
            return UiUpdateStatus.STALE
        }
        // Measurement errors are split by type. IllegalArgumentException means the description
        // does not fit the budget; anything else is a FAILED measurement. Every refusal is
        // recorded with a reason tag and the budget.
        val plan = try {
            measure(update.description, budget, nextBindings).plan
        } catch (_: IllegalArgumentException) {
            runtime.refused("measurement_budget", budget)
            return UiUpdateStatus.BUDGET_UNAVAILABLE
        } catch (_: Throwable) {
            runtime.refused("measurement_failure", budget)
            return UiUpdateStatus.FAILED
        }
        // Wraps the host change so that its commit is followed by a bounds check against the
        // committed host. Close is forwarded unchanged.
        val change = if (hostChange == null) null else object : UiPreparedChange {
            override fun commit() {
                hostChange.commit()
                // Re-check the host bounds once the host change has been committed.
                if (!fits(host, budget)) throw IllegalStateException("ui_tree_host_geometry_unresolved")
            }
            override fun close() = hostChange.close()
        }
        // A non-null status from updateContent ends the attempt, and bindings are adopted only on
        // APPLIED. A null status means the content cannot be updated in place.
        runtime.updateContent(expected, update, plan, budget, change)?.let { status ->
            if (status == UiUpdateStatus.APPLIED) bindings = nextBindings
            return status
        }
        // A prepared host change cannot fall back to a full replacement.
        if (hostChange != null) return UiUpdateStatus.REPLACEMENT_REQUIRED
        // A full replacement is allowed only when canReplace accepts the difference between the
        // current root and the new plan for the given replacement keys.
        if (!UiTreeChanges.canReplace(currentPlan.root, plan, update.replacementKeys)) {
            runtime.refused("replacement_scope", budget)
            return UiUpdateStatus.REPLACEMENT_REQUIRED
        }
        return runtime.update(expected, update.description, plan, nextBindings)
            .also { if (it == UiUpdateStatus.APPLIED) bindings = nextBindings }
    }

    /**
     * If runtime.close throws or leaves the runtime in another state, host and bindings are kept
     * so that a later close can try again.
     */
    fun close() {
        try {
            runtime.close()
        } finally {
            if (runtime.state == UiTreeState.CLOSED) {
                host = null
                bindings = null
            }
        }
    }

    companion object {
        /**
         * Validates a precompiled geometry against the budget and bindings. Without a parent, the
         * owner must have active content. With a parent, the parent must still be preparing and
         * the host must be mounted under the parent's surface. The runtime is built with prepare,
         * not mount.
         */
        fun prepareGeometry(
            host: UIPanelAPI,
            budget: UiBudget,
            geometry: UiGeometryCompilation,
            owner: UiTreeOwner,
            mode: UiTreeDriveMode,
            bindings: UiTreeBindings,
            parent: UiContentPreparation?,
        ): MountedUiTree {
            val description = geometry.description
            val plan = geometry.validate(description, budget, bindings)
            if (!fits(host, budget)) throw IllegalArgumentException("ui_tree_host_budget_invalid")
            if (parent == null) {
                if (!owner.isContentActive()) throw IllegalArgumentException("ui_tree_owner_unqualified")
            } else {
                parent.requirePreparing()
                if (
                        !NativePanelTree.isMountedUnder(
                                parent.surface as UIPanelAPI, host as UIComponentAPI
                        )
                ) throw IllegalArgumentException("ui_tree_preparation_host_mismatch")
            }
            val backend = UiTreeNativeBackend(host, budget, bindings, mode)
            val runtime = try {
                UiTreeRuntime.prepare(description, plan, backend, owner, mode)
            } catch (error: UiTreePreparationException) {
                // Even on failure, the caller gets a handle around the cleanup runtime carried by
                // the exception, so native state that was partly built can still be closed.
                val handle = UiTreeHandle(MountedUiTree(host, bindings, error.cleanup))
                throw UiTreeMountException(handle, error.cause ?: error)
            }
            return MountedUiTree(host, bindings, runtime)
        }
        /**
         * Checks that the bindings cover the root content, then measures with native metrics. Both
         * mount and compileAndApply use this.
         */
        fun measure(
            description: UiTreeDescription,
            budget: UiBudget,
            bindings: UiTreeBindings,
        ): UiTreeMeasurement {
            bindings.requireContentBindings(description.root)
            return UiTreeMeasurement(
                UiTreeCompiler.measure(description, budget, UiTreeNativeMetrics(bindings)),
            )
        }

        /**
         * Rejects hosts whose width or height is NaN or infinite, because the abs comparison is
         * false for both. It then requires the budget's far edges to lie within the host size.
         * Example: for a host 400 wide, x 50 with width 350 fits, but width 360 does not.
         */
        private fun fits(host: UIPanelAPI, budget: UiBudget): Boolean {
            val position = host.position
            return kotlin.math.abs(position.width) <= Float.MAX_VALUE &&
                kotlin.math.abs(position.height) <= Float.MAX_VALUE &&
                budget.x + budget.width <= position.width &&
                budget.y + budget.height <= position.height
        }

        fun mount(
            host: UIPanelAPI,
            budget: UiBudget,
            description: UiTreeDescription,
            owner: UiTreeOwner,
            mode: UiTreeDriveMode,
            bindings: UiTreeBindings,
        ): MountedUiTree {
            // Direct mounting requires active owner content and a fitting budget, otherwise
            // require throws IllegalArgumentException.
            require(owner.isContentActive() && fits(host, budget)) { "ui_tree_host_unqualified_or_budget_invalid" }
            val plan = measure(description, budget, bindings).plan
            val backend = UiTreeNativeBackend(host, budget, bindings, mode)
            val runtime = try {
                UiTreeRuntime.mount(description, plan, backend, owner, mode)
            } catch (error: UiTreePreparationException) {
                val handle = UiTreeHandle(MountedUiTree(host, bindings, error.cleanup))
                throw UiTreeMountException(handle, error.cause ?: error)
            }
            return MountedUiTree(host, bindings, runtime)
        }
    }
}
