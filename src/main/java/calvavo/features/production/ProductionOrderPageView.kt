/*
 * Builds a production-order page by mounting a UI tree on a native panel, and binds each picker
 * slot to external content that hands out a Port where callers attach their own content.
 * Everything prepare creates is tied to one UiResourceScope that is passed to retain. Closing that
 * scope clears qualifiedLive and closes the tree, so later activity checks fail. Prepared lets
 * callers populate slots only while the tree is PREPARING, then request content or geometry
 * updates and publish. Ports and retainTree close anything that arrives after retirement and then
 * throw.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.api.ui.UiUpdateStatus
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getChildrenCopy
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.controls.UiRetainedContent
import calvavo.ui.layout.PickerSlot

internal object ProductionOrderPageView {
    fun prepare(
        panel: CustomPanelAPI,
        layout: ProductionOrderLayoutPlan,
        canInteract: () -> Boolean,
        retain: (UiResourceScope) -> Unit,
    ): Prepared {
        // Fails before any scope exists, so nothing needs releasing.
        if (!canInteract()) error("production_page_owner_retired")
        val compilation = checkNotNull(layout.pageGeometry) { "production_page_geometry_missing" }
        // Read by owner.isContentActive and retainTree; it becomes false only when the
        // qualification entry is released.
        var qualifiedLive = true
        val cleanup = UiResourceScope().also { scope ->
            // Releasing the qualification marks the page as no longer live.
            scope.own("qualification", { qualifiedLive = false }, {})
            // The caller receives the scope before any tree work, so it owns the cleanup even if a
            // later step throws.
            retain(scope)
        }
        try {
            val ports = LinkedHashMap<PickerSlot, Port>()
            val populators = LinkedHashMap<PickerSlot, (Port) -> Unit>()
            // Keys are slot names, the same names updateContent passes to the tree.
            val externalBindings = layout.slots.keys.associate { slot ->
                val content = object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        context.deferCleanup("input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
                        val contentScope = UiResourceScope().also { context.deferCleanup("content", it) }
                        val port = Port(
                            context.surface,
                            context.budget,
                            contentScope,
                            context::isContentActive,
                            context::acceptsInput,
                            retain,
                        )
                        // The first port for a slot is recorded at once so populate can reach it
                        // during preparation. A re-prepared port replaces it only when that port
                        // is published, through onPublished.
                        if (slot !in ports) ports[slot] = port
                        // If the slot was already populated, the stored populator runs again on
                        // the fresh port, so re-prepared content gets the same children.
                        populators[slot]?.invoke(port)
                        port.onPublished = { ports[slot] = port }
                        return port
                    }
                }
                // Only ORDER_SOURCE gets retained content that can take in-place updates; other
                // slots use the plain content.
                slot.name to if (slot == PickerSlot.ORDER_SOURCE) {
                    object : UiRetainedContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease = content.prepare(context)

                        /**
                         * In-place updates need a registered geometryChange and an unchanged
                         * width. For example, going from 400x120 to 400x160 is allowed, while
                         * going from 400 to 420 wide is not.
                         */
                        override fun allowsUpdate(
                            lease: UiContentLease,
                            revision: Long,
                            budget: UiBudget,
                        ): Boolean = lease is Port && lease.geometryChange != null && lease.budget.width == budget.width

                        override fun prepareUpdate(
                            lease: UiContentLease,
                            revision: Long,
                            budget: UiBudget,
                        ): UiPreparedChange {
                            val port = lease as Port
                            // Builds the change for the new budget. port.budget moves only on
                            // commit, so a change that is closed without committing leaves
                            // contentHeight as it was.
                            val prepared = checkNotNull(port.geometryChange)(budget)
                            return object : UiPreparedChange {
                                override fun commit() {
                                    prepared.commit()
                                    port.budget = budget
                                }

                                override fun close() = prepared.close()
                            }
                        }
                    }
                } else {
                    content
                }
            }
            val before = panel.getChildrenCopy()
            val owner = object : UiTreeOwner {
                override fun isContentActive(): Boolean = qualifiedLive && canInteract()

                override fun action(value: UiTreeAction) {
                    error("production_page_has_no_business_actions")
                }
            }
            val tree = try {
                val descriptor = MountedUiTree.prepareGeometry(
                    panel,
                    compilation.budget,
                    compilation,
                    owner,
                    UiTreeDriveMode.NATIVE,
                    UiTreeBindings(externalBindings),
                    null,
                )
                UiTreeHandle(descriptor)
            } catch (failure: UiTreeMountException) {
                // The partial tree carried by the exception is still put under an owner before
                // rethrowing, so it gets closed.
                retainTree({ qualifiedLive }, cleanup, retain, canInteract, failure.cleanup)
                throw failure
            }
            retainTree({ qualifiedLive }, cleanup, retain, canInteract, tree)
            // single() throws if the mount added no root or several roots, and the catch below
            // then closes everything.
            val root = panel.getChildrenCopy().filter { child -> before.none { it === child } }.single()
            return Prepared(root, tree, ports, populators, UiTreeBindings(externalBindings))
        } catch (failure: Throwable) {
            // Closing releases the qualification and the tree. A close failure is attached as
            // suppressed, so the original failure is the one thrown.
            try {
                cleanup.close()
            } catch (closeFailure: Throwable) {
                if (closeFailure !== failure) failure.addSuppressed(closeFailure)
            }
            throw failure
        }
    }

    /**
     * Puts the tree under cleanup while the page is qualified and open. Otherwise it uses a fresh
     * scope handed to retain, so the tree always has an owner. If the page has retired or cannot
     * interact, the chosen scope is closed right away and an error is thrown. When that scope is
     * cleanup, this closes the whole page.
     */
    private fun retainTree(
        isQualified: () -> Boolean,
        cleanup: UiResourceScope,
        retain: (UiResourceScope) -> Unit,
        canInteract: () -> Boolean,
        tree: UiTreeHandle,
    ) {
        val target = if (isQualified() && !cleanup.isClosed) {
            cleanup
        } else {
            UiResourceScope()
        }
        target.own("page-tree") { tree.close() }
        if (target !== cleanup) retain(target)
        if (!isQualified() || !canInteract()) {
            target.close()
            error("production_page_tree_returned_after_retirement")
        }
    }

    /**
     * One slot's lease. Its lifecycle calls go to a group built from the children added through
     * ownContent.
     */
    internal class Port(
        val surface: CustomPanelAPI,
        var budget: UiBudget,
        private val cleanup: UiResourceScope,
        private val active: () -> Boolean,
        val canInteract: () -> Boolean,
        private val retainPending: (UiResourceScope) -> Unit,
    ) : UiContentLease {
        /**
         * Follows budget, which ORDER_SOURCE geometry commits replace.
         */
        override val contentHeight: Float get() = budget.height
        internal var geometryChange: ((UiBudget) -> UiPreparedChange)? = null
        internal var onPublished: (() -> Unit)? = null
        private val children = mutableListOf<UiContentLease>()
        /**
         * True only while the port's own scope is not retired and the tree context reports active
         * content.
         */
        val isContentActive: Boolean get() = !cleanup.isRetired && active()
        fun ownContent(key: String, value: UiContentLease) {
            retain(key, value)
            children.add(value)
        }

        /**
         * Rebuilt on every call, so children added later are included.
         */
        private fun contents(): UiContentLease = UiContentLease.group(contentHeight, children)

        override fun setEnabled(value: Boolean) = contents().setEnabled(value)

        override fun activate() = contents().activate()

        override fun deactivate() = contents().deactivate()

        override fun reactivate() = contents().reactivate()

        override fun published() {
            // Runs first so the page's ports map points at this port before its children are told
            // about publication.
            onPublished?.invoke()
            contents().published()
        }

        override fun close() {
            try {
                cleanup.close()
            } finally {
                // Children are dropped only if the scope actually reached the closed state.
                if (cleanup.isClosed) children.clear()
            }
        }

        fun retain(key: String, resource: AutoCloseable) {
            // A retired scope cannot take new entries, so a fresh scope is created and passed to
            // retainPending.
            val target = if (cleanup.isRetired) {
                UiResourceScope().also(retainPending)
            } else {
                cleanup
            }
            target.own(key) { resource.close() }
            // A resource that arrives while the port is inactive is closed at once, and an error
            // is thrown.
            if (!isContentActive) {
                target.close()
                error("production_port_resource_returned_after_retirement")
            }
        }
    }

    internal class Prepared(
        val root: UIComponentAPI,
        val tree: UiTreeHandle,
        private val ports: Map<PickerSlot, Port>,
        private val contents: MutableMap<PickerSlot, (Port) -> Unit>,
        private val bindings: UiTreeBindings,
    ) {
        /**
         * Throws for a slot whose content was never prepared.
         */
        fun get(slot: PickerSlot): Port = ports[slot] ?: error("production_page_port_unavailable:$slot")

        fun populate(slot: PickerSlot, create: (Port) -> Unit) {
            check(tree.state() == UiTreeState.PREPARING && slot !in contents)
            contents[slot] = create
            create(get(slot))
        }

        fun updateContent(slot: PickerSlot): UiUpdateStatus {
            // Only populated slots can be refreshed. The tree is addressed by the slot's name.
            check(slot in contents) { "production_page_content_unregistered:$slot" }
            return tree.updateContents(setOf(slot.name))
        }

        /**
         * Requires the new layout to carry page geometry and reuses the bindings built in prepare.
         */
        fun updateGeometry(layout: ProductionOrderLayoutPlan): UiUpdateStatus =
            tree.updateGeometry(
                checkNotNull(layout.pageGeometry),
                setOf("ORDER_FIXED_FILTERS"),
                bindings,
            )

        fun publish() {
            // Throws if the tree refuses to publish the prepared state.
            check(tree.publishPrepared()) { "production_page_publish_refused" }
        }
    }
}
