/*
 * Builds a dialog that puts a caller-supplied list panel to the left of a catalog browser. Both
 * are mounted into slots of one shared UI tree, laid out from the "targetOrderHost" panel schema.
 * Each advance rebuilds the whole page when there is no root yet or the host surface changed size,
 * then moves the root over the host and drives the list and then the browser; when either closes,
 * the dialog closes. Build keeps a new root and tree in the preparing fields and promotes them
 * only after the tree publishes, so close can release whatever half-built or live pieces exist.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference
import calvavo.api.dialogs.CatalogOrderOwner
import calvavo.api.dialogs.CatalogPresentation
import calvavo.api.dialogs.CatalogRequest
import calvavo.api.dialogs.CatalogSidebar
import calvavo.api.dialogs.DialogContent
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.parent
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.layout.ConfiguredPanelLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.PanelSlotSize
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

/**
 * Hosts the reusable catalog picker to the right of a caller-owned list.
 */
internal class CallerOrderDialog<T>(
    request: CatalogRequest,
    surface: UIComponentAPI,
    private val owner: CatalogOrderOwner<T>,
) : DialogContent<T> {
    /**
     * Held weakly, so the dialog never keeps the host alive; once the host is collected, the next
     * advance closes the dialog.
     */
    private val surfaceRef: WeakReference<UIComponentAPI>
    /**
     * A copy of the caller's request with the sidebar forced to RIGHT, while ship value, credits
     * and item value are carried over unchanged.
     */
    private val request: CatalogRequest
    /**
     * The promoted panel; its size is compared with the host's on every frame to decide whether to
     * rebuild.
     */
    private var root: CustomPanelAPI? = null
    private var pageTree: UiTreeHandle? = null
    /**
     * The root under construction; it stays set if cancelling its inputs fails, so a later close
     * can try again.
     */
    private var preparingRoot: CustomPanelAPI? = null
    /**
     * True only while createCustom runs; a close during that window records a failure, because
     * that panel cannot be released yet.
     */
    private var creatingRoot = false
    private var preparingTree: UiTreeHandle? = null
    /**
     * Created lazily by mount and reused across rebuilds, so the list and the browser keep their
     * own panels when the page is rebuilt.
     */
    private var leftSurface: CustomPanelAPI? = null
    private var browserSurface: CustomPanelAPI? = null
    /**
     * Created once by the owner on the first build and kept through every later rebuild.
     */
    private var left: DialogContent<T>? = null
    private var browser: CatalogBrowser? = null
    private var closed = false
    /**
     * Blocks close from re-entering itself while cleanup callbacks run.
     */
    private var cleaning = false
    /**
     * Set only from the list's selection; if the browser closes first, the result stays null.
     */
    private var result: T? = null

    override val selection: T?
        get() = result
    override val isClosed: Boolean
        get() = closed

    init {
        surfaceRef = WeakReference(surface)
        this.request =
            request.withPresentation(
                CatalogPresentation(
                    sidebar = CatalogSidebar.RIGHT,
                    shipValue = request.presentation.shipValue,
                    credits = request.presentation.credits,
                    itemValue = request.presentation.itemValue,
                ),
            )
    }

    override fun advance(amount: Float) {
        if (closed) return
        val container = surfaceRef.get()
        // A host with zero opacity is treated the same as a host that is gone.
        if (container == null || container.opacity <= 0f) {
            close()
            return
        }
        val currentRoot = root
        // For example, a host resized from 1280x720 to 1920x1080 no longer matches the root, so
        // the page is rebuilt at the new size.
        if (
            currentRoot == null ||
                currentRoot.position.width != container.position.width ||
                currentRoot.position.height != container.position.height
        ) {
            try {
                build(container)
            } catch (error: Throwable) {
                // Close before rethrowing, so no half-built pieces survive a failed build. The
                // identity check avoids adding the error to itself, because addSuppressed rejects
                // its own receiver.
                if (!closed) {
                    try {
                        close()
                    } catch (cleanupError: Throwable) {
                        if (cleanupError !== error) error.addSuppressed(cleanupError)
                    }
                }
                throw error
            }
        }
        // Build can end with the dialog already closed, for example when the owner's create closed
        // it, so nothing below may run.
        if (closed) return
        // Moved on every frame, so the page follows the host without needing a rebuild.
        root!!.position.setLocation(container.position.x, container.position.y)
        root!!.advance(amount)
        left!!.advance(amount)
        // The list is checked before the browser, so when the list closes, its selection becomes
        // the result.
        if (left!!.isClosed) {
            result = left!!.selection
            close()
            return
        }
        browser!!.advance(amount)
        if (browser!!.isClosed) close()
    }

    override fun render() {
        if (closed) return
        // The root is drawn first, so the list and the browser draw over it.
        root?.render(1f)
        left?.render()
        browser?.render()
    }

    override fun processInput(events: List<InputEventAPI>) {
        if (closed) return
        // The list receives input before the browser.
        left?.processInput(events)
        browser?.processInput(events)
    }

    override fun close() {
        // Returns early only while cleanup is already running, or when the dialog is closed and
        // nothing is held, so calling close again after a failed cleanup retries the pieces still
        // held.
        if (cleaning || (closed && left == null && browser == null && root == null && pageTree == null && preparingTree == null && preparingRoot == null && !creatingRoot)) return
        cleaning = true
        closed = true
        var failure: Throwable? =
            if (creatingRoot) IllegalStateException("caller_order_root_factory_pending") else null

        // Every cleanup step runs; the first failure is kept and later ones are attached to it.
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                val previous = failure
                if (previous == null) failure = error
                else if (previous !== error) previous.addSuppressed(error)
            }
        }
        // The steps go from children, to trees, to panels, so a slot's content is closed before
        // the tree and the panel that host it.
        try {
            attempt {
                left?.close()
                left = null
            }
            attempt {
                browser?.close()
                browser = null
            }
            attempt {
                preparingTree?.close()
                preparingTree = null
            }
            attempt {
                pageTree?.close()
                pageTree = null
            }
            attempt {
                preparingRoot?.let { NativePanelTree.cancelInputs(it) }
                // Kept if any step failed, including the pending-creation failure, so the panel
                // can still be cancelled on a later close.
                if (failure == null) preparingRoot = null
            }
            attempt {
                root?.let { NativePanelTree.cancelInputs(it) }
                if (failure == null) {
                    root = null
                    leftSurface = null
                    browserSurface = null
                }
            }
            // Records which pieces are still held after cleanup, so that a failure can be traced
            // to its step.
            RFDebugLog.diagnostic(
                "dialog-api",
                "caller-order",
                null,
                null,
                "cleanup",
                if (failure == null) "success" else "failure",
                if (failure == null) null else "caller_order_cleanup_pending",
                mapOf(
                    "leftPending" to (left != null),
                    "browserPending" to (browser != null),
                    "treePending" to (pageTree != null || preparingTree != null),
                    "preparingPending" to (preparingRoot != null || creatingRoot),
                ),
            )
            // The first failure is rethrown only after every step has run, with later failures
            // attached to it.
            failure?.let { throw it }
        } finally {
            cleaning = false
        }
    }

    private fun build(surface: UIComponentAPI) {
        val metrics = ResponsiveMetrics.forScreen(surface.position.width, surface.position.height)
        val schema = requireNotNull(LayoutSchemaRegistry.panel("targetOrderHost"))
        // The page is inset by contentPadding on every side; for example, a 1920 wide host with a
        // padding of 20 gives a page 1880 wide.
        val projection =
            LayoutRect(
                metrics.contentPadding,
                metrics.contentPadding,
                surface.position.width - metrics.contentPadding * 2f,
                surface.position.height - metrics.contentPadding * 2f,
            )
        // The browser slot is twice the width of the list column.
        val slots = mapOf(
            PickerSlot.CATALOG_ORDER_LIST to PanelSlotSize(LayoutDefinitions.targetTestCatalogColumnWidth),
            PickerSlot.CATALOG_ORDER_BROWSER to PanelSlotSize(LayoutDefinitions.targetTestCatalogColumnWidth * 2f),
        )
        val compiled = ConfiguredPanelLayout.compilePage(
            schema,
            projection,
            slots,
            mapOf(
                "layout.contentGap" to metrics.contentGap,
                "catalog.sidebarWidth" to LayoutDefinitions.targetTestCatalogColumnWidth,
            ),
        )
        creatingRoot = true
        val next = try {
            Global.getSettings().createCustom(surface.position.width, surface.position.height, null)
        } finally {
            creatingRoot = false
        }
        // If close ran during creation, call it again now that the new panel is known, so that
        // panel is released, then abort.
        preparingRoot = next
        if (closed) close()
        if (closed) throw IllegalStateException("caller_order_preparation_retired")
        val geometry = compiled.geometry
        val pageHost = Global.getSettings().createCustom(geometry.budget.width, geometry.budget.height, null)
        val pageBounds = compiled.projected.nodes.getValue(compiled.projected.root.id)
        // The page host is placed at the offset of the projected root node inside the full-size
        // root.
        next.addComponent(pageHost).inTL(pageBounds.x, pageBounds.y)
        // Each slot name maps to a mount callback that the tree calls while it prepares the slot.
        val ports = UiTreeBindings(
            mapOf(
                "CATALOG_ORDER_LIST" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease =
                        mount(context, left = true)
                },
                "CATALOG_ORDER_BROWSER" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease =
                        mount(context, left = false)
                },
            ),
        )
        val treeOwner =
            object : UiTreeOwner {
                override fun isContentActive(): Boolean =
                    !closed && (root === next || preparingRoot === next)

                override fun action(action: UiTreeAction) {
                    // This page defines no tree actions, so any action it receives is an error.
                    throw IllegalStateException("caller_order_has_no_tree_actions")
                }
            }
        val candidate =
            try {
                UiTreeHandle(
                    MountedUiTree.prepareGeometry(
                        pageHost,
                        geometry.budget,
                        geometry,
                        treeOwner,
                        UiTreeDriveMode.NATIVE,
                        ports,
                        null,
                    ),
                )
            } catch (error: UiTreeMountException) {
                // A failed mount carries its own partial cleanup, which is stored so close can
                // release it.
                preparingTree = error.cleanup
                throw error
            }
        preparingTree = candidate
        // If publishing is refused, the candidate stays in preparingTree, and the close in
        // advance's catch releases it.
        if (!candidate.publishPrepared()) throw IllegalStateException("caller_order_publish_refused")
        // The old tree and the old root's inputs are released before the new ones are promoted.
        pageTree?.close()
        root?.let { NativePanelTree.cancelInputs(it) }
        if (closed) throw IllegalStateException("caller_order_preparation_retired")
        root = next
        pageTree = candidate
        preparingTree = null
        preparingRoot = null
        if (left == null) {
            // If the owner's create leaves the dialog closed, release whatever is still held and
            // stop building.
            left = owner.create(leftSurface!!)
            if (closed) {
                close()
                return
            }
        }
        if (browser == null)
            browser =
                CatalogBrowser(request, browserSurface) { entry -> owner.selected(entry.id) }
        RFDebugLog.event(
            "dialog-api",
            "caller-order-built",
            mapOf(
                "left" to compiled.projected.get(PickerSlot.CATALOG_ORDER_LIST),
                "browser" to compiled.projected.get(PickerSlot.CATALOG_ORDER_BROWSER),
                "sidebar" to "RIGHT",
                "assembly" to "shared-ui-tree",
                "rootIdentity" to candidate.identity(),
            ),
        )
    }

    /**
     * Mounts the reused list or browser panel into a slot: it is detached from any earlier parent,
     * such as the previous tree's slot, then resized to the slot's budget and pinned at the slot's
     * origin.
     */
    private fun mount(context: UiContentPreparation, left: Boolean): UiContentLease {
        val panel =
            (if (left) leftSurface else browserSurface)
                ?: Global.getSettings()
                    .createCustom(context.budget.width, context.budget.height, null)
                    .also {
                        if (left) leftSurface = it else browserSurface = it
                    }
        // A panel created here is already stored in its field, so close still sees it when this
        // throws.
        if (closed) throw IllegalStateException("caller_order_preparation_retired")
        panel.parent?.let { NativePanelTree.unmount(it, panel) }
        panel.position.setSize(context.budget.width, context.budget.height)
        context.surface.addComponent(panel).inTL(0f, 0f)
        // The slot is handed back as a passive lease sized to its budget.
        return UiContentLease.passive(context.budget.height)
    }
}
