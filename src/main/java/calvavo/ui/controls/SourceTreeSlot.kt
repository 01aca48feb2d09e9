/*
 * Keeps one ModSourceTree mounted in a parent panel, swaps it for a new one, and tears down the
 * old tree's native resources. replace builds the next tree on an off-screen staging panel and
 * collects its unmount and input-cancel actions in a UiResourceScope. It then closes the previous
 * scope and mounts the new panel. binding exposes the current tree as retained content whose
 * leases update in place only while that tree stays current. Every mutating call must come from
 * the thread that built the slot.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.sources.ModSource

internal class SourceTreeSlot {
    /**
     * Captured at construction, so checkThread only accepts the thread that created the slot.
     */
    private val thread = Thread.currentThread()

    var tree: ModSourceTree? = null
        private set

    /**
     * Cleanup scope for the mounted tree; it moves into retained before closing, so a failed close
     * leaves it there for close to retry.
     */
    private var active: UiResourceScope? = null

    // Scopes still waiting to be closed; replace refuses to run while any remain.
    private val retained = mutableListOf<UiResourceScope>()
    /**
     * Stays true for the whole of replace, so a nested replace or close from inside create fails
     * its check.
     */
    private var replacing = false

    private fun checkThread() {
        check(Thread.currentThread() === thread) { "source_slot_wrong_thread" }
    }

    fun binding(
        sources: () -> List<ModSource>,
        rows: () -> Int,
        prepare: (UiContentPreparation) -> ModSourceTree
    ): UiExternalContent = object : UiRetainedContent {
        override fun prepare(context: UiContentPreparation): UiContentLease {
            val source = prepare.invoke(context)
            source.bindParentAdmission(context::inputAdmission)
            // The prepare callback is expected to have run replace, making the returned tree the
            // current one; any other tree is rejected.
            check(tree === source) { "source_slot_binding_owner_mismatch" }
            return Lease(source, context.budget.width, context.budget.height)
        }

        override fun measure(width: Float, contentRevision: Long): Float = super.measure(
            width,
            contentRevision
        )

        override fun allowsUpdate(
            lease: UiContentLease,
            revision: Long,
            budget: UiBudget
        ): Boolean {
            // A lease of another kind returns false, which forces a full prepare instead of an
            // in-place update.
            val old = lease as? Lease ?: return false
            // Same tree and same width are required; whether a height change fits is left to the
            // tree itself.
            return tree === old.source &&
                old.width == budget.width &&
                old.source.allowsUpdate(sources(), rows(), revision, budget.height)
        }

        override fun prepareUpdate(
            lease: UiContentLease,
            revision: Long,
            budget: UiBudget
        ): UiPreparedChange {
            // Rechecked here, so a caller that skips allowsUpdate cannot apply an incompatible
            // change.
            check(allowsUpdate(lease, revision, budget)) {
                "source_slot_retained_update_unavailable"
            }
            val old = lease as Lease
            val change = old.source.prepareUpdate(sources(), rows(), revision, budget.height)
            // The callback records the new height on the lease only when the change is committed.
            return SourceViewportChange(change) {
                old.contentHeight = budget.height
            }
        }
    }

    fun replace(
        parent: CustomPanelAPI,
        bounds: LayoutRect,
        create: (CustomPanelAPI, (CustomPanelAPI) -> Unit) -> ModSourceTree
    ): ModSourceTree {
        checkThread()
        check(!replacing && retained.isEmpty()) { "source_cleanup_pending" }
        replacing = true
        try {
            tree?.saveScroll()
            val staging = Global.getSettings().createCustom(bounds.width, bounds.height, null)
            val resources = UiResourceScope()
            // Registered before create runs, so if create throws, this scope stays retained and
            // blocks the next replace until close runs its cleanup.
            retained.add(resources)
            val next = create(staging) { surface ->
                resources.own("parent") { NativePanelTree.unmount(parent, surface) }
                resources.own("staging") { NativePanelTree.unmount(staging, surface) }
                resources.own("inputs") { NativePanelTree.cancelInputs(surface) }
            }
            // The new panel leaves staging before it is added to the real parent.
            NativePanelTree.unmount(staging, next.panel)
            // If the old scope fails to close, it stays retained, the new panel is never mounted,
            // and tree still points at the old one.
            active?.let {
                retained.add(it)
                active = null
                it.close()
                retained.remove(it)
            }
            parent.addComponent(next.panel).inTL(bounds.x, bounds.y)
            NativePanelTree.mountOnce(parent, next.panel)
            tree = next
            active = resources
            retained.remove(resources)
            return next
        } finally {
            replacing = false
        }
    }

    fun close() {
        checkThread()
        check(!replacing) { "source_close_during_prepare" }
        // The first error is kept and later ones are suppressed onto it, so every scope still gets
        // a close attempt.
        var failure: Throwable? = null
        try {
            tree?.saveScroll()
        } catch (error: Throwable) {
            failure = error
        }
        tree = null
        active?.let {
            retained.add(it)
            active = null
        }
        // Iterates over a copy because entries are removed while looping; scopes that throw stay
        // retained.
        retained.toList().forEach {
            try {
                it.close()
                retained.remove(it)
            } catch (error: Throwable) {
                val current = failure
                if (current == null) {
                    failure = error
                } else if (current !== error) {
                    current.addSuppressed(error)
                }
            }
        }
        failure?.let { throw it }
    }

    private class Lease(
        val source: ModSourceTree,
        val width: Float,
        override var contentHeight: Float
    ) : UiPreparedContentLease {
        override val preparedTree: UiPreparedTree
            get() = source.fragment
        override fun setEnabled(value: Boolean) {
            preparedTree.setAvailability(value, true)
        }
        override fun activate() = Unit
        override fun published() = preparedTree.published()
        override fun deactivate() = source.pauseInput()
        override fun reactivate() = preparedTree.reactivate()
        /**
         * Closing a lease only cancels input; removing panels is left to the slot's scopes.
         */
        override fun close() = source.cancelInput()
    }
}
