/*
 * Hosts an order dialog that lays out an embedded catalog browser beside a summary of order lines,
 * a total, a quantity editor and a submit button, all as native panels. advance rebuilds the page
 * whenever there is no root yet or the surface size or locale changes, then positions and advances
 * it and runs any deferred summary refresh. build stages a new root in preparingRoot and a summary
 * tree in preparingTree and preparingSummary, and only moves them into root, pageTree and
 * summaryHost after they are ready, so close can find half-built state. Edits go through basket
 * and set error and summaryDirty, and the next advance redraws the summary. Submitting stores a
 * basket snapshot in result and marks the dialog closed.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference
import calvavo.api.dialogs.CatalogOrder
import calvavo.api.dialogs.CatalogOrderOptions
import calvavo.api.dialogs.CatalogRequest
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
import calvavo.catalog.CatalogOrderState
import calvavo.catalog.CatalogValues
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getParent
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.TextInputControl
import calvavo.ui.layout.CatalogOrderLayout
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

class CatalogOrderDialog(
    private val request: CatalogRequest,
    options: CatalogOrderOptions,
    surface: UIComponentAPI,
) : DialogContent<CatalogOrder> {
    /**
     * Held weakly; once the surface is gone or fully transparent, advance closes the dialog.
     */
    private val surfaceRef = WeakReference(surface)
    internal val basket = CatalogOrderState(request, options)
    /**
     * Looks up entries by id for row labels; getValue in the list port throws if a basket line has
     * an id missing from the request.
     */
    internal val byId = request.entries.associateBy { it.id }
    /**
     * Live page panel, assigned only at the end of a successful build; stale pages compare against
     * it to refuse input.
     */
    internal var root: CustomPanelAPI? = null
    private var pageTree: UiTreeHandle? = null
    /**
     * Set while a new summary tree is mounting, or to a failed mount's cleanup handle, so close
     * can dispose either.
     */
    private var preparingTree: UiTreeHandle? = null
    internal var preparingRoot: CustomPanelAPI? = null
    /**
     * True only while the root panel factory runs; close treats that state as a failure to report.
     */
    private var creatingRoot = false
    private var preparingSummary: CustomPanelAPI? = null
    private var summaryHost: CustomPanelAPI? = null
    /**
     * Guards against close re-entering itself during its own cleanup.
     */
    private var cleaning = false
    private var browser: CatalogBrowser? = null
    private var browserSurface: CustomPanelAPI? = null
    private var summaryScroller: ScrollPanelAPI? = null
    /**
     * Summary scroll position carried across refreshes; only finite, non-negative offsets are
     * stored.
     */
    internal var summaryOffset = 0f
    private var refreshSummary: (() -> Unit)? = null
    /**
     * Starts true, but build clears it after its own immediate refresh, so the first advance does
     * not redraw twice.
     */
    internal var summaryDirty = true
    internal var editingId: String? = null
    internal var closed = false
    internal var result: CatalogOrder? = null
    /**
     * NaN never equals a real width or height, so the size check stays unequal until build records
     * real values.
     */
    private var width = Float.NaN
    private var height = Float.NaN
    private var contentLocale = I18n.locale
    internal var error = false

    override val selection: CatalogOrder? get() = result
    override val isClosed: Boolean get() = closed

    /**
     * Each frame rebuilds if needed, follows the surface position, advances page and browser, then
     * applies a pending summary refresh.
     */
    override fun advance(amount: Float) {
        if (closed) return
        val current = surfaceRef.get()
        // A vanished or invisible surface ends the dialog with no result.
        if (current == null || current.opacity <= 0f) {
            close()
            return
        }
        try {
            if (root == null || contentLocale != I18n.locale ||
                current.position.width != width || current.position.height != height
            ) {
                build(current)
                contentLocale = I18n.locale
            }
            // build can close the dialog through its close checks, so later steps are skipped.
            if (closed) return
            root?.position?.setLocation(current.position.x, current.position.y)
            root?.advance(amount)
            browser?.advance(amount)
            // The browser closing itself closes the dialog without setting a result.
            if (browser?.isClosed == true) {
                closed = true
            }
            // Summary redraws are deferred to here, so button and input callbacks only mark the
            // summary dirty instead of rebuilding panels mid-input.
            if (summaryDirty && !closed) {
                refreshSummary?.invoke()
                summaryDirty = false
            }
        } catch (failure: Throwable) {
            if (!closed) {
                try {
                    close()
                } catch (cleanup: Throwable) {
                    if (cleanup !== failure) {
                        failure.addSuppressed(cleanup)
                    }
                }
            }
            throw failure
        }
    }

    override fun render() {
        if (closed) return
        // Browser renders after the root so it draws on top.
        root?.render(1f)
        browser?.render()
    }

    override fun processInput(events: List<InputEventAPI>) {
        if (closed) return
        // Browser gets events first; once it has closed, the page no longer receives them.
        browser?.processInput(events)
        if (browser?.isClosed != true) {
            root?.processInput(events)
        }
    }

    override fun close() {
        // Returns early on re-entry, or when the dialog is closed and no browser, tree, panel or
        // pending root factory is left.
        if (cleaning || (closed && browser == null && pageTree == null && preparingTree == null &&
                root == null && preparingRoot == null && preparingSummary == null && !creatingRoot)
        ) {
            return
        }
        cleaning = true
        closed = true
        refreshSummary = null
        summaryScroller = null
        editingId = null
        // A pending root factory counts as a failure, so close throws afterwards while still
        // running every other cleanup step.
        var failure: Throwable? = if (creatingRoot) IllegalStateException("quote_order_root_factory_pending") else null

        // Runs every cleanup step; the first failure is kept and later ones are suppressed into it.
        fun attempt(action: () -> Unit) {
            runCatching(action).onFailure { cause ->
                failure?.let { if (it !== cause) it.addSuppressed(cause) } ?: run { failure = cause }
            }
        }

        // Closes the browser and both trees first, then cancels inputs on the staged summary,
        // staged root and live root in that order.
        try {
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
                preparingSummary?.let(NativePanelTree::cancelInputs)
                // Panel references are dropped only while no failure has occurred, so a failed
                // cleanup leaves them for a later close to retry.
                if (failure == null) {
                    preparingSummary = null
                }
            }
            attempt {
                preparingRoot?.let(NativePanelTree::cancelInputs)
                if (failure == null) {
                    preparingRoot = null
                }
            }
            attempt {
                root?.let(NativePanelTree::cancelInputs)
                if (failure == null) {
                    root = null
                    summaryHost = null
                    browserSurface = null
                }
            }
            // Logs whether any browser, tree or preparation state is still held after cleanup.
            RFDebugLog.diagnostic(
                "dialog-api",
                "quote-order",
                null,
                null,
                "cleanup",
                if (failure == null) "success" else "failure",
                failure?.let { "quote_order_cleanup_pending" },
                mapOf(
                    "browserPending" to (browser != null),
                    "treePending" to (pageTree != null || preparingTree != null),
                    "preparingPending" to (preparingRoot != null || preparingSummary != null || creatingRoot),
                ),
            )
            // Rethrows the first failure, with later ones suppressed into it.
            failure?.let { throw it }
        } finally {
            cleaning = false
        }
    }

    /**
     * Port content is placed at the port's own origin, so bounds always start at 0,0 and span the
     * budget.
     */
    private fun bounds(context: UiContentPreparation): LayoutRect {
        return LayoutRect(0f, 0f, context.budget.width, context.budget.height)
    }

    /**
     * Controls act only when their context accepts input, the dialog is open and this page is the
     * live root, so controls on a replaced page ignore clicks.
     */
    private fun isQualified(context: UiContentPreparation, next: CustomPanelAPI): Boolean {
        return context.acceptsInput() && !closed && root === next
    }

    /**
     * Parses trimmed text, so " 3 " becomes 3 while "" or "x" becomes null; a missing id, null
     * quantity or refused basket.set sets error.
     */
    private fun applyQuantity(control: TextInputControl) {
        val id = editingId
        val quantity = control.text.trim().toIntOrNull()
        error = id == null || quantity == null || !basket.set(id, quantity)
        // A successful quantity of 0 ends editing of that line.
        if (!error && quantity == 0) {
            editingId = null
        }
        summaryDirty = true
    }

    /**
     * Measures fonts and probe text, plans slot geometry, creates a new root, then mounts the
     * summary tree and swaps it in.
     */
    private fun build(surface: UIComponentAPI) {
        val metrics = ResponsiveMetrics.forScreen(surface.position.width, surface.position.height)
        val quantityText = I18n.text("catalog.order.quantity")
        val applyText = I18n.text("catalog.order.apply")
        val labelWidth = Typography.measure(quantityText) + metrics.contentGap
        val applyWidth = FilterGroupLayout.minimumWidth(listOf(applyText), metrics.rowHeight) {
            Typography.measure(it, "filter")
        }
        // Editor width is label, apply button, one row height and two gaps, e.g. 80 + 60 + 24 + 2
        // × 4 = 172.
        val editorWidth = labelWidth + applyWidth + metrics.rowHeight + metrics.buttonGap * 2f
        // Throwaway element used only to measure the total paragraph at the largest possible
        // total, so the total slot fits any basket.
        val totalProbe = Global.getSettings()
            .createCustom(
                1f,
                1f,
                null,
            )
            .createUIElement(maxOf(LayoutDefinitions.targetTestCatalogColumnWidth, editorWidth), 1f, false)
        NativeControls.paragraph(totalProbe, I18n.text("catalog.order.total", "value" to CatalogValues.credits(basket.maximumPossibleTotal())))
        // Measures the invalid message too; the plan receives the larger probe height or row
        // height, whichever is biggest.
        val invalidProbe = Global.getSettings()
            .createCustom(
                1f,
                1f,
                null,
            )
            .createUIElement(maxOf(LayoutDefinitions.targetTestCatalogColumnWidth, editorWidth), 1f, false)
        NativeControls.paragraph(invalidProbe, I18n.text("catalog.order.invalid"))
        val editorHeight = metrics.rowHeight
        val plan = CatalogOrderLayout.measure(
            surface.position.width,
            surface.position.height,
            metrics,
            maxOf(metrics.rowHeight, totalProbe.heightSoFar, invalidProbe.heightSoFar),
            editorWidth,
            editorHeight,
        )
        // creatingRoot marks the factory call so a close during it is reported; finally clears it
        // even if the factory throws.
        creatingRoot = true
        val next = try {
            Global.getSettings().createCustom(surface.position.width, surface.position.height, null)
        } finally {
            creatingRoot = false
        }
        // Recorded as preparing before the closed check, so close can cancel its inputs if the
        // dialog was retired meanwhile.
        preparingRoot = next
        // A dialog closed mid-build cleans up the staged root here, then the check below aborts
        // the build.
        if (closed) {
            close()
        }
        check(!closed) { "quote_order_preparation_retired" }
        next.position.setLocation(surface.position.x, surface.position.y)
        val browserBounds = plan.projected[PickerSlot.CATALOG_ORDER_BROWSER]
        // The browser surface and browser are reused across rebuilds, so browsing state survives a
        // resize or locale change.
        val nextSurface = browserSurface ?: Global.getSettings()
            .createCustom(
                browserBounds.width,
                browserBounds.height,
                null,
            )
        browserSurface = nextSurface
        // Clicking an entry adds one to the basket, selects it for editing and requests a summary
        // redraw; a refused add sets error.
        val nextBrowser = browser ?: CatalogBrowser(request, nextSurface) { entry ->
            error = !basket.add(entry.id)
            editingId = entry.id
            summaryDirty = true
        }
        browser = nextBrowser

        // Captures the current scroll offset, stages a fresh summary panel on the new root at the
        // page root's bounds, binds each port name to its content and mounts the tree before
        // replacing the old one.
        val refresh: () -> Unit = {
            check(!closed) { "quote_order_preparation_retired" }
            summaryScroller?.yOffset?.let { offset ->
                if (offset.isFinite() && offset >= 0f) {
                    summaryOffset = offset
                }
            }
            val geometry = plan.geometry
            val staging = Global.getSettings().createCustom(geometry.budget.width, geometry.budget.height, null)
            preparingSummary = staging
            val pageBounds = plan.projected.nodes.getValue(plan.projected.root.id)
            next.addComponent(staging).inTL(pageBounds.x, pageBounds.y)
            val rows = basket.snapshot().lines
            var nextScroller: ScrollPanelAPI? = null
            val ports = UiTreeBindings(
                mapOf(
                    "CATALOG_ORDER_BROWSER" to object : UiExternalContent {
                        // Detaches the shared browser surface from its previous parent before
                        // resizing and re-adding it, since it is reused by every rebuild.
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            check(!closed) { "quote_order_preparation_retired" }
                            getParent(nextSurface)?.let { NativePanelTree.unmount(it, nextSurface) }
                            nextSurface.position.setSize(context.budget.width, context.budget.height)
                            context.surface.addComponent(nextSurface).inTL(0f, 0f)
                            return UiContentLease.passive(context.budget.height)
                        }
                    },
                    "CATALOG_ORDER_LIST" to object : UiExternalContent {
                        // Builds a scroll viewport of order rows; each row selects its line for
                        // editing when clicked.
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            val listBounds = bounds(context)
                            val viewport = Global.getSettings()
                                .createCustom(
                                    listBounds.width,
                                    listBounds.height,
                                    null,
                                )
                            context.surface.addComponent(viewport).inTL(0f, 0f)
                            val scroll = NativeControls.scrollContent(viewport, listBounds.width, listBounds.height)
                            val rowPlan = CatalogOrderLayout.rows(scroll.contentWidth, metrics.rowHeight, metrics.buttonGap, rows.size)
                            val rowCells = rowPlan.cells
                            val rowControls = FilterRow(context.surface, scroll.contentWidth, rowPlan.height, next, false, canInteract = {
                                isQualified(context, next)
                            })
                            // An empty basket shows a disabled placeholder in the first row cell.
                            if (rows.isEmpty()) {
                                rowControls.renderButton(rowCells.first(), FilterRow.ButtonSpec(I18n.text("catalog.order.empty"), enabled = false)) {}
                            }
                            rows.forEachIndexed { index, line ->
                                val text = "${byId.getValue(line.id).label} × ${line.quantity}"
                                rowControls.renderButton(
                                    rowCells[index],
                                    FilterRow.ButtonSpec(selected = editingId == line.id, text = text),
                                ) {
                                    editingId = line.id
                                    error = false
                                    summaryDirty = true
                                }
                            }
                            // Rows are drawn on the port surface and then moved into the scroll
                            // content so the scroll panel measures them.
                            context.surface.removeComponent(rowControls.panel)
                            NativeControls.addMeasuredCustom(scroll.element, rowControls.panel)
                            NativeControls.attach(viewport, scroll)
                            // Restores the offset saved before this refresh so the list does not
                            // jump back to the top.
                            scroll.scroller?.yOffset = summaryOffset
                            nextScroller = scroll.scroller
                            return UiContentLease.group(context.budget.height, listOf(rowControls))
                        }
                    },
                    "CATALOG_ORDER_TOTAL" to object : UiExternalContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            val totalBounds = bounds(context)
                            val total = context.surface.createUIElement(totalBounds.width, totalBounds.height, false)
                            // Shows the invalid message instead of the total while error is set;
                            // the slot height was planned from both probes, and require fails if
                            // the text still overflows.
                            NativeControls.paragraph(total, if (error) I18n.text("catalog.order.invalid") else totalText())
                            require(total.heightSoFar <= totalBounds.height) { "catalog_order_total_height_unavailable" }
                            context.surface.addUIElement(total).inTL(0f, 0f)
                            return UiContentLease.passive(context.budget.height)
                        }
                    },
                    "CATALOG_ORDER_EDITOR" to object : UiExternalContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            val editorBounds = bounds(context)
                            // Editor cells are used as label, quantity input and apply button, in
                            // that order.
                            val cells = CatalogOrderLayout.editor(
                                editorBounds.width,
                                editorBounds.height,
                                metrics.buttonGap,
                                labelWidth,
                                applyWidth,
                            )
                            val editor = Global.getSettings()
                                .createCustom(
                                    editorBounds.width,
                                    editorBounds.height,
                                    null,
                                )
                            context.surface.addComponent(editor).inTL(0f, 0f)
                            val label = editor.createUIElement(cells[0].width, cells[0].height, false)
                            NativeControls.paragraph(label, quantityText)
                            editor.addUIElement(label).inTL(cells[0].x, cells[0].y)
                            // lateinit lets the accept callback refer to the input it belongs to.
                            lateinit var input: TextInputControl
                            input = TextInputControl(
                                parent = editor,
                                width = cells[1].width,
                                height = cells[1].height,
                                initial = editingId?.let(basket::quantity)?.toString().orEmpty(),
                                metrics = metrics,
                                maxLength = 10,
                                confirm = { applyQuantity(input) },
                                canInteract = { isQualified(context, next) },
                                contentActive = { context.isContentActive() && !closed && root === next },
                            )
                            input.panel.position.inTL(cells[1].x, cells[1].y)
                            val buttons = FilterRow(editor, editorBounds.width, editorBounds.height, next, false, canInteract = {
                                isQualified(context, next)
                            })
                            // Apply is disabled until a line is selected for editing.
                            buttons.renderButton(cells[2], FilterRow.ButtonSpec(applyText, enabled = editingId != null)) {
                                applyQuantity(input)
                            }
                            return UiContentLease.group(context.budget.height, listOf(input, buttons))
                        }
                    },
                    "CATALOG_ORDER_SUBMIT" to object : UiExternalContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            val submitBounds = bounds(context)
                            val submit = FilterRow(context.surface, submitBounds.width, submitBounds.height, next, false, canInteract = {
                                isQualified(context, next)
                            })
                            // Submit is disabled for an empty basket; clicking it stores a
                            // snapshot as result and closes, which stops further advance, render
                            // and input.
                            submit.renderButton(
                                LayoutRect(0f, 0f, submitBounds.width, submitBounds.height),
                                FilterRow.ButtonSpec(I18n.text("catalog.order.submit"), enabled = rows.isNotEmpty()),
                            ) {
                                result = basket.snapshot()
                                closed = true
                            }
                            return submit
                        }
                    },
                ),
            )
            val treeOwner = object : UiTreeOwner {
                // Content stays active while its page is either live or still being prepared.
                override fun isContentActive(): Boolean = !closed && (root === next || preparingRoot === next)

                // The summary tree defines no tree actions, so any request is an error.
                override fun action(value: UiTreeAction): Nothing =
                    throw IllegalStateException("quote_order_has_no_tree_actions")
            }
            val candidate = try {
                UiTreeHandle(
                    MountedUiTree.prepareGeometry(
                        staging,
                        geometry.budget,
                        geometry,
                        treeOwner,
                        UiTreeDriveMode.NATIVE,
                        ports,
                        null,
                    ),
                )
            } catch (failure: UiTreeMountException) {
                // A failed mount hands back its cleanup handle, kept in preparingTree so close
                // disposes it.
                preparingTree = failure.cleanup
                throw failure
            }
            preparingTree = candidate
            check(candidate.publishPrepared()) { "quote_order_publish_refused" }
            pageTree?.close()
            summaryHost?.let { old -> getParent(old)?.let { NativePanelTree.unmount(it, old) } }
            check(!closed) { "quote_order_preparation_retired" }
            pageTree = candidate
            summaryHost = staging
            summaryScroller = nextScroller
            preparingTree = null
            preparingSummary = null
            RFDebugLog.event("dialog-api", "order-summary", mapOf("lines" to rows.size, "total" to basket.snapshot().total, "invalid" to error, "assembly" to "shared-ui-tree", "rootIdentity" to candidate.identity()))
        }
        // Stored for advance to rerun on summaryDirty, and run once now to build the first
        // summary.
        refreshSummary = refresh
        refresh()
        // Advances the browser once so it lays out on the new surface; on failure it is closed
        // before rethrowing.
        runCatching { nextBrowser.advance(0f) }.onFailure { failure ->
            nextBrowser.close()
            throw failure
        }
        // The old root stops taking input before the new one becomes live.
        root?.let { NativePanelTree.cancelInputs(it) }
        check(!closed) { "quote_order_preparation_retired" }
        root = next
        browser = nextBrowser
        preparingRoot = null
        browserSurface = nextSurface
        width = surface.position.width
        height = surface.position.height
        summaryDirty = false
    }

    /**
     * Uses the basket's current total, unlike the build probe, which measures the maximum possible
     * total.
     */
    fun totalText() = I18n.text("catalog.order.total", "value" to CatalogValues.credits(basket.snapshot().total))
}
