/*
 * Hosts a faction-selection dialog on a native surface and keeps its UI tree matched to the
 * surface size, the locale and the filtered faction list. Each frame, `advance` checks that the
 * surface is still present and visible. It rebuilds the whole tree when nothing is mounted or the
 * size or locale changed. Otherwise it re-prepares only the "content" slot when the visible
 * entries differ from the last published list. The tree has four external-content bindings (title,
 * search, content, close); each mounts native controls into its given surface and returns a lease.
 * Search edits and card clicks go to `FactionSelectionModel` and set `dirty`, which the next
 * `advance` turns into a rebuild or a content update; `close` tears everything down once.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference
import kotlin.math.max
import calvavo.api.dialogs.DialogContent
import calvavo.api.dialogs.FactionEntry
import calvavo.api.dialogs.FactionRequest
import calvavo.api.dialogs.FactionSelection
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
import calvavo.api.ui.UiTrees
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.SearchInputState
import calvavo.ui.controls.FactionCardControl
import calvavo.ui.controls.FilterGroupHeading
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SearchControl
import calvavo.ui.input.CloseActionHost
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.DialogLayout
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.style.Typography

/** Mounted lifecycle and content host for faction-selection requests. */
internal class FactionDialog(
    private val request: FactionRequest,
    surface: UIComponentAPI,
) : DialogContent<FactionSelection> {
    /**
     * Held weakly; once the reference is cleared, `qualified()` turns false and the next `advance`
     * cancels the model.
     */
    private val surface = WeakReference(surface)
    internal val model = FactionSelectionModel(request)
    internal val search = SearchInputState()
    /**
     * The close control is enabled only while the model is open, and triggering it cancels the
     * model rather than making a choice.
     */
    internal val closeAction =
        CloseActionHost(available = { !model.closed }, requestClose = model::cancel)
    /**
     * Panel created by the latest `build`; replaced on every rebuild and cleared on `close` or
     * when a failed mount's tree could be closed.
     */
    private var root: CustomPanelAPI? = null
    private var tree: UiTreeHandle? = null
    /**
     * Offset of `root` relative to the host, reapplied every frame so the dialog follows the
     * host's position.
     */
    private var frame: LayoutRect? = null
    /**
     * Host width and height at the last successful build; it starts null, so it never matches
     * before the first build.
     */
    private var size: Pair<Float, Float>? = null
    /**
     * Starts true so the first qualified `advance` builds; the search callbacks set it again after
     * edits.
     */
    internal var dirty = true
    /**
     * Locale in effect at the last full build; a difference forces a rebuild so all localized text
     * is remounted.
     */
    private var contentLocale = I18n.locale
    /**
     * The entry list the content lease last published, compared with `model.visible()` by equality
     * to decide whether the content slot needs refreshing; null before the first publish and after
     * `close`.
     */
    internal var displayed: List<FactionEntry>? = null
    /**
     * Makes `close` run its teardown and log "closed" only once.
     */
    private var disposed = false

    init {
        event("created")
    }

    /**
     * Logs a success diagnostic with a lifecycle correlation id for this instance, plus the
     * candidate count, the allowAll flag and whether a selection exists at that moment.
     */
    private fun event(action: String) {
        RFDebugLog.diagnostic(
            feature = "faction_selection",
            panel = "faction",
            lifecycle = RFDebugLog.lifecycle(this, "faction"),
            target = "dialog",
            phase = action,
            status = "success",
            fields =
                mapOf(
                    "candidates" to request.entries.size,
                    "allowAll" to request.allowAll,
                    "selected" to (model.selection != null),
                    "assembly" to "shared-ui-tree",
                ),
        )
    }

    /**
     * True only while the model is open and the surface is still referenced with opacity strictly
     * above zero, so a faded-out host counts the same as a collected one.
     */
    private fun qualified(): Boolean =
        !model.closed && surface.get()?.let { it.opacity > 0f } == true
    override val selection: FactionSelection? get() = model.selection
    override val isClosed: Boolean get() = model.closed

    /**
     * Per-frame driver: validate the host, detect size or locale changes, advance close handling
     * and the model, rebuild or refresh content if dirty, then reposition and advance the native
     * root.
     */
    override fun advance(amount: Float) {
        // The dialog closes itself as soon as its host disappears or becomes fully transparent.
        if (!qualified()) {
            model.cancel()
            return
        }
        // `qualified()` has just seen a live reference, so this is expected to succeed.
        val host =
            requireNotNull(
                surface.get(),
            )
        // Computed before `build` can update `contentLocale`, so the same value drives both the
        // dirty check and the rebuild choice below.
        val languageChanged = contentLocale != I18n.locale
        // For example, a host resized from 1920x1080 to 1280x720 no longer equals the stored pair
        // and marks the dialog dirty.
        if (languageChanged || size != (host.position.width to host.position.height)) {
            dirty = true
        }
        // Runs before the model advances, so a close triggered here already shows in
        // `model.closed` by the check below.
        closeAction.advance(amount)
        // `qualified()` is evaluated again here because the close action may have cancelled the
        // model just above.
        model.advance(qualified())
        if (model.closed) {
            return
        }
        // Cleared before rebuilding or updating, so any callback that sets it during that work
        // schedules another pass next frame.
        if (dirty) {
            dirty = false
            // A full rebuild is needed when there is no tree or the geometry or locale changed;
            // otherwise only the "content" binding is refreshed, and only when the visible list
            // differs.
            if (tree == null || languageChanged || size != (host.position.width to host.position.height)) {
                build(host)
                // Recorded only after `build` returns normally; if it throws, the old locale stays
                // and the next dirty pass tries again.
                contentLocale = I18n.locale
            } else if (displayed != model.visible()) {
                // Any update status other than APPLIED or UNCHANGED throws an
                // IllegalStateException carrying the status name.
                val status = requireNotNull(tree).updateContents(setOf("content"))
                check(status == UiUpdateStatus.APPLIED || status == UiUpdateStatus.UNCHANGED) {
                    "faction_content_update_$status"
                }
            }
        }
        // For example, a host at (100, 50) with a frame offset of (20, 30) places the root at
        // (120, 80).
        frame?.let { placement -> root?.position?.setLocation(host.position.x + placement.x, host.position.y + placement.y) }
        root?.advance(amount)
    }

    /**
     * Input is ignored while unqualified; the close action sees the events before the native panel
     * tree does.
     */
    override fun processInput(events: List<InputEventAPI>) {
        if (!qualified()) return
        closeAction.processInput(events)
        root?.processInput(events)
    }

    /**
     * Renders at full alpha and only while qualified.
     */
    override fun render() {
        if (qualified()) root?.render(1f)
    }

    /**
     * Order matters: closing the model first disables the close action, then the tree is closed
     * before the old root's inputs are cancelled; `disposed` is set last, right before logging.
     */
    override fun close() {
        if (disposed) return
        model.close()
        closeAction.cancelInput()
        tree?.close()
        tree = null
        root?.let(NativePanelTree::cancelInputs)
        root = null
        displayed = null
        disposed = true
        event("closed")
    }

    /**
     * Derives metrics and the frame from the host size, builds the view description, discards the
     * previous tree and mounts a new one on a fresh surface. It records `frame` and `size` only on
     * success. On failure it closes any partial tree, drops the new root when possible and
     * rethrows, with cleanup errors added as suppressed.
     */
    private fun build(host: UIComponentAPI) {
        val metrics =
            ResponsiveMetrics.forScreen(host.position.width, host.position.height)
        val nextFrame = DialogLayout.frame(host.position.width, host.position.height, metrics)
        // Minimum filter-group width that fits the localized close label in button typography at
        // row height; it feeds the view description.
        val closePrecedenceWidth =
            FilterGroupLayout.minimumWidth(
                listOf(I18n.text("catalog.close")),
                metrics.rowHeight,
            ) { text -> Typography.measure(text, "button") }
        val description = FactionDialogView.description(metrics, closePrecedenceWidth)
        // The previous tree is closed and its panel's inputs cancelled before the replacement
        // surface exists, so two trees never handle input at once.
        tree?.close()
        tree = null
        root?.let(NativePanelTree::cancelInputs)
        // `next` is captured by the bindings and the tree owner; because of the `root === next`
        // check, a replaced tree reports itself inactive.
        val next = CatalogSurface.create(nextFrame)
        root = next
        try {
            val bindings =
                UiTreeBindings(
                    mapOf(
                        "title" to
                            object : UiExternalContent {
                                // Measurement is left to the interface default for every binding;
                                // the height actually used comes from the budget passed to
                                // `prepare`.
                                override fun measure(width: Float, contentRevision: Long): Float = super.measure(width, contentRevision)
                                override fun prepare(context: UiContentPreparation): UiContentLease {
                                    // The heading fills the whole budget given to the slot.
                                    FilterGroupHeading.mount(
                                        context.surface,
                                        LayoutRect(0f, 0f, context.budget.width, context.budget.height),
                                        request.title,
                                        true,
                                    )
                                    return buildLease(context.budget.height)
                                }
                            },
                        "search" to
                            object : UiExternalContent {
                                override fun measure(width: Float, contentRevision: Long): Float = super.measure(width, contentRevision)
                                override fun prepare(context: UiContentPreparation): UiContentLease {
                                    // Takes and clears the pending focus flag so it is used once;
                                    // `pause` later overwrites it from whether the native entry
                                    // owns focus, so `resume` restores focus only if it was there.
                                    var refocus = search.searchFocused
                                    search.searchFocused = false
                                    // Clearing empties both the search state and the model query,
                                    // and typing pushes the current text to the model; both set
                                    // `dirty` so the next `advance` refreshes the card list.
                                    val searchControl =
                                        SearchControl(
                                            context.surface,
                                            context.budget.width,
                                            context.budget.height,
                                            search,
                                            reset = {
                                                search.currentSearch = ""
                                                model.search("")
                                                dirty = true
                                            },
                                            plainText = true,
                                            initialPlainSubmitted = model.query,
                                            metrics = metrics,
                                            canInteract = context::acceptsInput,
                                            contentActive = context::isContentActive,
                                            changed = {
                                                model.search(search.currentSearch)
                                                dirty = true
                                            },
                                        )
                                    // Cancels the search control's input when the slot is cleaned
                                    // up, such as on a content update or tree close.
                                    context.deferCleanup("search", AutoCloseable(searchControl::cancelInput))
                                    return buildLease(
                                        context.budget.height,
                                        pause = {
                                            refocus = searchControl.nativeEntry.ownsFocus
                                            searchControl.suspendInput()
                                        },
                                        resume = { if (refocus) searchControl.requestFocus() },
                                        published = { searchControl.enterPublishedInput() },
                                    )
                                }
                            },
                        "content" to
                            object : UiExternalContent {
                                override fun measure(width: Float, contentRevision: Long): Float = super.measure(width, contentRevision)
                                override fun prepare(context: UiContentPreparation): UiContentLease {
                                    val area = LayoutRect(0f, 0f, context.budget.width, context.budget.height)
                                    val parent = context.surface
                                    // Snapshot of the filtered entries; this exact list is
                                    // published as `displayed`, so later comparisons are against
                                    // what was actually rendered.
                                    val entries = model.visible()
                                    // For example, 5 visible entries with allowAll give 6 cells:
                                    // "All" takes cell 0 and entry i takes cell i + 1.
                                    val total = entries.size + if (request.allowAll) 1 else 0
                                    val grid = CatalogLayout.UniformGrid(SidebarLayout.contentWidth(area.width), total, 1, metrics.rowHeight, metrics.buttonGap)
                                    // The scrolled height is at least the viewport height, so a
                                    // short list still fills the area.
                                    val scroll =
                                        NativeControls.autoScrollContent(
                                            parent,
                                            area.width,
                                            area.height,
                                            max(area.height, grid.rect.height),
                                        )
                                    // The row is created on the slot surface, then moved into the
                                    // scroll element below.
                                    val content =
                                        FilterRow(
                                            parent,
                                            scroll.contentWidth,
                                            max(area.height, grid.rect.height),
                                            next,
                                            false,
                                            canInteract = context::acceptsInput,
                                            contentActive = context::isContentActive,
                                        )
                                    context.deferCleanup("cards", AutoCloseable(content::cancelInput))
                                    // "All" shows as selected when the request has no selected id,
                                    // and choosing it passes null to the model.
                                    if (request.allowAll) {
                                        content.renderButton(
                                            grid.cell(0),
                                            FilterRow.ButtonSpec(I18n.text("faction.all"), request.selectedId == null),
                                        ) { model.choose(null) }
                                    }
                                    // Card highlighting follows `request.selectedId`, not the
                                    // model's current selection.
                                    entries.forEachIndexed { index, entry ->
                                        FactionCardControl.render(
                                            content,
                                            grid.cell(index + if (request.allowAll) 1 else 0),
                                            entry,
                                            request.selectedId == entry.id,
                                        ) { model.choose(entry.id) }
                                    }
                                    // Zero cells can only happen without allowAll and with no
                                    // matching entries; a no-matches paragraph then takes one row.
                                    if (total == 0) {
                                        val empty =
                                            content.panel.createUIElement(scroll.contentWidth, metrics.rowHeight, false)
                                        NativeControls.paragraph(empty, I18n.text("catalog.noMatches"))
                                        content.panel.addUIElement(empty).inTL(0f, 0f)
                                    }
                                    // Detached from the slot surface, added to the scroll element
                                    // with measurement, and the scroll attached to the surface in
                                    // its place.
                                    parent.removeComponent(content.panel)
                                    NativeControls.addMeasuredCustom(scroll.element, content.panel)
                                    NativeControls.attach(parent, scroll)
                                    // Once published, `displayed` equals `model.visible()`, so
                                    // `advance` stops requesting content updates until the
                                    // filtered list changes again.
                                    return buildLease(
                                        context.budget.height,
                                        published = { displayed = entries },
                                        content = content,
                                    )
                                }
                            },
                        "close" to
                            object : UiExternalContent {
                                override fun measure(width: Float, contentRevision: Long): Float = super.measure(width, contentRevision)
                                override fun prepare(context: UiContentPreparation): UiContentLease {
                                    // Unlike the card row, this row is given no content-active
                                    // check, only input acceptance.
                                    val content =
                                        FilterRow(
                                            context.surface,
                                            context.budget.width,
                                            context.budget.height,
                                            next,
                                            false,
                                            canInteract = context::acceptsInput,
                                        )
                                    context.deferCleanup("close", AutoCloseable(content::cancelInput))
                                    // The click is routed through `closeAction.binding`, so it
                                    // obeys the same enablement and cancel path as the close
                                    // input.
                                    content.renderActionButton(
                                        LayoutRect(0f, 0f, context.budget.width, context.budget.height),
                                        FilterRow.ButtonSpec(I18n.text("catalog.close")),
                                        closeAction.binding,
                                    )
                                    return buildLease(context.budget.height, content = content)
                                }
                            },
                    ),
                )
            tree =
                try {
                    UiTrees.mount(
                        next,
                        UiBudget(0f, 0f, nextFrame.width, nextFrame.height),
                        description,
                        object : UiTreeOwner {
                            // Content counts as active only while the dialog is qualified and this
                            // tree's panel is still the current root.
                            override fun isContentActive(): Boolean = qualified() && root === next

                            override fun action(value: UiTreeAction) {
                                // The description defines no tree actions, so receiving one
                                // throws.
                                error("faction_has_no_tree_actions")
                            }
                        },
                        UiTreeDriveMode.NATIVE,
                        bindings,
                    )
                } catch (failure: UiTreeMountException) {
                    // The partially mounted tree is kept so the outer handler can close it before
                    // rethrowing.
                    tree = failure.cleanup
                    throw failure
                }
            // Stored only after the mount succeeds, so a failed build leaves `size` unmatched and
            // the next dirty pass rebuilds.
            frame = nextFrame
            size = host.position.width to host.position.height
        } catch (failure: Throwable) {
            // A failure while closing the partial tree is attached to the original exception
            // instead of replacing it.
            runCatching {
                tree?.close()
                tree = null
            }.exceptionOrNull()?.let(failure::addSuppressed)
            // The new panel's inputs are cancelled and `root` dropped only if the tree was
            // cleared; if closing it threw, both `tree` and `root` are kept.
            if (tree == null) {
                runCatching {
                    NativePanelTree.cancelInputs(next)
                    root = null
                }.exceptionOrNull()?.let(failure::addSuppressed)
            }
            throw failure
        }
    }

    /**
     * Bundles slot height, focus callbacks and an optional inner lease, with no-op defaults so
     * slots without focus or publish behaviour pass only the height.
     */
    private fun buildLease(
        height: Float,
        pause: () -> Unit = {},
        resume: () -> Unit = {},
        published: () -> Unit = {},
        content: UiContentLease? = null,
    ) = FactionDialogLease(height, pause, resume, published, content)

}
