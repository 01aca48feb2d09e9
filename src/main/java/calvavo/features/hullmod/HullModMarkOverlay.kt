/*
 * Restyles hullmod picker rows and paints favorite, blacklist and group marks over them through a
 * custom panel mounted on the picker dialog. install builds one Attachment per dialog, registers
 * it by dialog and by owning workspace, and wires a PickerOverlay whose render and input callbacks
 * recompute the visible rows each frame. prepareRows turns native table rows into viewport-clipped
 * VisibleRow entries, using RowWindow to skip offscreen rows when row spacing is even, and
 * renderMarks paints them. Teardown always goes through release, which acts only in the game state
 * that created the attachment; close, closeFor and invalidateRows are the outside entry points.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.jvm.internal.Ref
import com.fs.starfarer.api.ui.TooltipMakerAPI
import org.lwjgl.opengl.GL11
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.picker.ItemGroupBadge
import calvavo.features.picker.OverlayBehavior
import calvavo.features.picker.PickerOverlay
import calvavo.features.picker.VisibleRow
import calvavo.features.picker.VisibleRowWindow
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.NativeTableViewport
import calvavo.game.ui.bottom
import calvavo.game.ui.fillParent
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.InputScope
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/** Restyles hullmod picker rows and paints favorite and blacklist marks over them. */
internal object HullModMarkOverlay {
    /**
     * The button is held weakly, so a cached entry counts as stale once its button has been
     * collected.
     */
    private data class RowMetadata(val button: WeakReference<UIComponentAPI>, val id: String)

    /**
     * enabled is null when the adapter cannot tell, which renderMarks maps to the UNKNOWN style;
     * itemBounds is the whole button, while VisibleRow.bounds holds only its viewport-clipped
     * part.
     */
    internal data class HullModRowVisual(
        val id: String,
        val enabled: Boolean?,
        val itemBounds: LayoutRect
    )

    /**
     * Lifecycle record for one overlay on one dialog. scene is the game state at creation and
     * gates release; factoryPending stays true while install is still building; retired is set by
     * every release request and hides the overlay and blocks install; exitConsumed marks that
     * release actually ran in its own scene.
     */
    internal class Attachment(dialog: UIPanelAPI) {
        val host: WeakReference<UIPanelAPI> = WeakReference(dialog)
        val scene = Global.getCurrentState()
        val resources = UiResourceScope()
        var panel: WeakReference<CustomPanelAPI> = WeakReference(null)
        var plugin: WeakReference<PickerOverlay> = WeakReference(null)
        var factoryPending = true
        var retired = false
        var exitConsumed = false
    }

    /**
     * The current attachment per dialog; install consults it to refit, block or replace.
     */
    private val installed = WeakHashMap<UIPanelAPI, Attachment>()
    /**
     * Attachments grouped by workspace so closeFor can tear down everything that workspace
     * installed.
     */
    private val owners = WeakHashMap<UIPanelAPI, MutableList<WeakReference<Attachment>>>()
    /**
     * Row lookups keyed weakly by the native row object; cleared wholesale by invalidateRows and
     * per row when RowWindow sees a changed list.
     */
    private val rowMetadata = WeakHashMap<Any, RowMetadata>()

    /** Releases attachments of the current scene; attachments of another scene stay registered. */
    internal fun closeFor(workspace: UIPanelAPI) {
        // Collected attachments drop out through mapNotNull, so the list written back below holds
        // only live ones; an unknown workspace returns at once.
        val attachments = owners[workspace]?.mapNotNull { it.get() } ?: return
        val sceneAttachments = attachments.filter { it.scene == Global.getCurrentState() }
        val futureAttachments = attachments.filter { it.scene != Global.getCurrentState() }
        // Attachments from another game state are kept for a later closeFor made from that state,
        // because release would refuse them now; the workspace entry goes only when none remain.
        if (futureAttachments.isEmpty()) owners.remove(workspace)
        else owners[workspace] = futureAttachments.map { WeakReference(it) }.toMutableList()
        for (attachment in sceneAttachments) {
            val dialog = attachment.host.get() ?: continue
            // release already ran in this scene, so only the installed entry is pruned, and only
            // once all its resources are closed and it is still the dialog's current attachment.
            if (attachment.exitConsumed) {
                if (attachment.resources.isClosed && installed[dialog] == attachment) installed.remove(dialog)
            }
            else release(dialog, attachment)
        }
    }

    /**
     * Returns true when nothing is installed, otherwise release's result: false when the
     * attachment belongs to another scene or a disposer threw.
     */
    internal fun close(dialog: UIPanelAPI): Boolean =
        installed[dialog]?.let { release(dialog, it) } ?: true

    private fun release(
        dialog: UIPanelAPI,
        attachment: Attachment,
        forget: Boolean = true
    ): Boolean {
        // Set before the scene check, so an attachment from another scene still stops rendering
        // and blocks install even though its resources stay open.
        attachment.retired = true
        if (Global.getCurrentState() != attachment.scene) return false
        attachment.exitConsumed = true
        // A throwing disposer is captured instead of propagated; isClosed then decides whether the
        // installed entry may go, and pendingKeys is logged so leftovers show up.
        val failure = runCatching { attachment.resources.close() }.exceptionOrNull()
        // install's failure path passes forget=false, so the retired attachment stays installed
        // and keeps blocking reinstall until an explicit close.
        if (forget && attachment.resources.isClosed && installed[dialog] == attachment) installed.remove(dialog)
        if (RefitSettings.dumpUiDiagnostics) RFDebugLog.diagnostic(
            feature = "native_item_theme",
            panel = "hullmod",
            lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
            target = "result_item",
            phase = "cleanup",
            status = if (failure == null) "success" else "failure",
            reason = if (failure == null) null else "mark_overlay_cleanup_pending",
            fields = mapOf("pending" to attachment.resources.pendingKeys)
        )
        return failure == null
    }

    internal fun invalidateRows() {
        // Forces every row to be resolved again through NativeTableAdapter on its next use.
        rowMetadata.clear()
    }

    private fun metadata(row: Any): RowMetadata? {
        // A cached entry is reused only while its button is still reachable; otherwise the row is
        // looked up again.
        rowMetadata[row]?.takeIf { it.button.get() != null }?.let { return it }
        val button = NativeTableAdapter.rowButton(row) ?: return null
        // Rows without a button or whose data is not a HullModSpecAPI yield null and are not
        // cached, so they are retried on every call.
        val id = (NativeTableAdapter.data(row) as? HullModSpecAPI)?.id ?: return null
        return RowMetadata(WeakReference(button), id).also { rowMetadata[row] = it }
    }

    /** Narrows the native row list to the rows inside the viewport while rows sit at an even pitch. */
    internal class RowWindow {
        /**
         * Weak snapshot of the last row list, compared element by element by identity to detect a
         * rebuilt table.
         */
        var rows: List<WeakReference<Any>> = emptyList()
        var height = 0f
        /**
         * Distance between consecutive row tops; 0 means unknown or rejected, which disables
         * narrowing and makes the next candidates call measure again.
         */
        var pitch = 0f
        var narrowed = false
        /**
         * Counters for diagnostics and the performance signature; candidateRows equals totalRows
         * unless narrowing succeeded.
         */
        var totalRows = 0
        var candidateRows = 0

        /**
         * Always returns current unchanged; its work is the side effect of refreshing the snapshot
         * and measuring height and pitch.
         */
        fun candidates(current: List<Any>): List<Any> {
            val unchanged = rows.size == current.size &&
                current.indices.all { rows[it].get() === current[it] }
            if (!unchanged || pitch <= 0f) {
                if (!unchanged) {
                    // A changed list may reuse row objects in new places, so their cached lookups
                    // are dropped.
                    current.forEach { rowMetadata.remove(it) }
                    rows = current.map { WeakReference(it) }
                }
                pitch = 0f
                val first = current.firstOrNull()
                    ?.let { metadata(it)?.button?.get() }
                    ?: return current
                height = first.height
                val second = current.getOrNull(1)?.let { metadata(it)?.button?.get() }
                // With two or more rows the second button must resolve, otherwise no pitch is set.
                if (current.size > 1 && second == null) return current
                // Rows stack downward, so pitch is the first top minus the second. Example: tops
                // 500 and 470 with height 28 give pitch 30, accepted; tops 500 and 480 give 20,
                // below the height, so pitch stays 0. A single row uses its own height.
                val measuredPitch = second?.let { first.top - it.top } ?: height
                // Overlapping or non-finite spacing is rejected so the window only assumes an even
                // grid it has measured.
                if (height.isFinite() && height > 0f && measuredPitch.isFinite() && measuredPitch >= height) {
                    pitch = measuredPitch
                }
            }
            return current
        }

        /**
         * Returns either the full list or a contiguous slice; any doubt about the grid returns the
         * full list and clears pitch so the next call measures again.
         */
        fun window(current: List<Any>, viewport: NativeTableViewport): List<Any> {
            narrowed = false
            totalRows = current.size
            candidateRows = current.size
            candidates(current)
            if (pitch <= 0f || current.isEmpty()) return current
            val first = metadata(current.first())
                ?.button?.get() ?: return current
            val last = metadata(current.last())
                ?.button?.get() ?: return current
            // Every row must sit where the grid predicts, first.top minus index times pitch; a
            // missing button counts as a mismatch.
            if (current.withIndex().any { (index, row) ->
                val button = metadata(row)?.button?.get() ?: return@any true
                !VisibleRowWindow.matches(button.top, button.height, first.top - index * pitch, height)
            }) {
                pitch = 0f
                return current
            }
            if (!VisibleRowWindow.matches(last.top, last.height, first.top - (current.size - 1) * pitch, height)) {
                pitch = 0f
                return current
            }
            // The slice is computed from the grid alone against the viewport's bottom and top;
            // null means no slice, so all rows are returned.
            val range = VisibleRowWindow.range(
                current.size, first.top, height, pitch, viewport.bottom, viewport.top
            ) ?: return current
            val rows = range.map { current[it] }
            // The picked rows are rechecked with tight tolerances, 0.1 on top and 0.01 on height,
            // before the slice is used.
            if (range.any { index ->
                val button = metadata(current[index])
                    ?.button?.get() ?: return@any true
                abs(button.top - (first.top - index * pitch)) > 0.1f ||
                    abs(button.height - height) > 0.01f
            }) {
                pitch = 0f
                return current
            }
            narrowed = true
            candidateRows = rows.size
            return rows
        }
    }

    /**
     * Passes both the full item rect and its visible part, so the badge can be placed for a row
     * that is only partly scrolled into view.
     */
    fun badgeAnchor(row: VisibleRow<HullModRowVisual>): LayoutRect =
        ItemGroupBadge.visibleWidthAnchor(row.value.itemBounds, row.bounds)

    /**
     * Times prepareRows as RENDER_PREPARE; the context reports the window's counters,
     * which prepareRows itself updates.
     */
    fun visibleRows(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        window: RowWindow
    ): List<VisibleRow<HullModRowVisual>> = UiPerformance.measure(
        owner = dialog,
        panel = "hullmod",
        operation = UiPerformance.Operation.RENDER_PREPARE,
        context = HullModVisibleRowsStats(window)
    ) { prepareRows(dialog, table, window) }

    fun prepareRows(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        window: RowWindow
    ): List<VisibleRow<HullModRowVisual>> {
        val viewport = NativeTableAdapter.viewport(table)
        // A collapsed or inverted viewport yields no rows, so nothing is styled or marked.
        if (viewport.right <= viewport.left || viewport.top <= viewport.bottom) {
            return emptyList()
        }
        return window.window(NativeTableAdapter.rows(table), viewport)
            .mapNotNull { row ->
                val trackedMetadata = metadata(row) ?: return@mapNotNull null
                val button = trackedMetadata.button.get()
                    ?: return@mapNotNull null
                // Built from left and bottom as origin, the same x, y, width, height order passed
                // to RectGeometry.intersection below.
                val itemBounds = LayoutRect(button.left, button.bottom, button.width, button.height)
                // Rows wholly outside the viewport get null and drop out; partly visible rows keep
                // only their overlap in bounds.
                val bounds = RectGeometry.intersection(
                    itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height,
                    viewport.left, viewport.bottom,
                    viewport.right - viewport.left, viewport.top - viewport.bottom
                ) ?: return@mapNotNull null
                VisibleRow(
                    HullModRowVisual(trackedMetadata.id, NativeTableAdapter.hullModEnabled(dialog, row), itemBounds),
                    bounds
                )
            }
    }

    /**
     * Draws in two passes: a themed background for every visible row, then, only when any favorite
     * or blacklisted ids exist, a tinted row band and a side mark.
     */
    fun renderMarks(
        table: UIPanelAPI,
        rows: List<VisibleRow<HullModRowVisual>>,
        state: HullModState,
        alpha: Float, mouseX: Float, mouseY: Float
    ) {
        val viewport = NativeTableAdapter.viewport(table)
        if (viewport.right <= viewport.left || viewport.top <= viewport.bottom) return
        val gameWindow = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(gameWindow.width, gameWindow.height)
        // Mark inset and width are layout constants multiplied by the screen's responsive scale.
        val inset = LayoutDefinitions.hullModMarkInset * metrics.scale
        val width = LayoutDefinitions.hullModMarkWidth * metrics.scale
        val favoriteColor = UiPalette.semantic(SemanticColorRole.FAVORITE).toRgb()
        val blacklistColor = UiPalette.semantic(SemanticColorRole.BLACKLIST).toRgb()
        // All GL state is pushed and restored in finally, so the early return when no marks exist
        // still pops it.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            rows.forEach { visual ->
                NativeItemStyle.render(
                    visual.bounds,
                    alpha,
                    visual.contains(mouseX, mouseY),
                    when (visual.value.enabled) {
                        true -> NativeItemStyle.State.ENABLED
                        false -> NativeItemStyle.State.DISABLED
                        // A null from hullModEnabled selects the UNKNOWN style.
                        null -> NativeItemStyle.State.UNKNOWN
                    },
                    false
                )
            }
            if (state.favoriteIds.isEmpty() && state.blacklistedIds.isEmpty()) return
            rows.forEach { visual ->
                val id = visual.value.id
                val mark = when {
                    // Blacklist is tested first, so an id in both sets shows the blacklist mark.
                    id in state.blacklistedIds -> HullModMark.BLACKLIST
                    id in state.favoriteIds -> HullModMark.FAVORITE
                    else -> return@forEach
                }
                val color = if (mark == HullModMark.BLACKLIST) blacklistColor else favoriteColor
                val left = visual.bounds.x + inset
                val top = visual.bounds.y + visual.bounds.height
                // Skips rows with no positive height, which would give a zero or negative mark.
                if (top <= visual.bounds.y) return@forEach
                // The mark is a vertically centred fraction of the clipped row. Example: a row at
                // y 100 with height 30 and a ratio of 0.5 gives markHeight 15 and markTop 107.5.
                val markHeight = (top - visual.bounds.y) * LayoutDefinitions.hullModMarkHeightRatio
                val markTop = visual.bounds.y +
                    (top - visual.bounds.y - markHeight) / 2f
                val rowHovered = mouseX.isFinite() && mouseY.isFinite() &&
                    visual.contains(mouseX, mouseY)
                val hover = if (rowHovered) LayoutDefinitions.hullModMarkHoverBrightness else 1f
                // Hover brightens by multiplying each channel, clamped to 1 so bright colors
                // saturate instead of exceeding the GL range.
                val red = (color[0] * hover).coerceAtMost(1f)
                val green = (color[1] * hover).coerceAtMost(1f)
                val blue = (color[2] * hover).coerceAtMost(1f)
                // The row band is clipped horizontally to the viewport and skipped when nothing
                // remains.
                val rowLeft = maxOf(visual.bounds.x, viewport.left)
                val rowRight = minOf(visual.bounds.x + visual.bounds.width, viewport.right)
                val rowTint =
                    if (rowHovered) LayoutDefinitions.hullModMarkRowHoverTintAlpha
                    else LayoutDefinitions.hullModMarkRowTintAlpha
                if (rowRight > rowLeft) {
                    GL11.glColor4f(red, green, blue, alpha * rowTint)
                    GL11.glRectf(rowLeft, visual.bounds.y, rowRight, top)
                    val borderAlpha = alpha * LayoutDefinitions.hullModMarkRowEdgeAlpha
                    // Edges are one scaled unit thick but never under 1 pixel, and are clamped
                    // inside the row so a very short row is not drawn past its bounds.
                    val edge = metrics.scale.coerceAtLeast(1f)
                    GL11.glColor4f(red, green, blue, borderAlpha)
                    GL11.glRectf(rowLeft, visual.bounds.y, rowRight, minOf(top, visual.bounds.y + edge))
                    GL11.glRectf(rowLeft, maxOf(visual.bounds.y, top - edge), rowRight, top)
                }
                // Only the right side of the mark is clipped to the viewport; a mark squeezed to
                // no width is skipped.
                val right = minOf(left + width, viewport.right)
                if (right <= left) return@forEach
                val outline = metrics.scale.coerceAtLeast(1f)
                val dark = UiPalette.markOutline().toRgb()
                GL11.glColor4f(
                    dark[0], dark[1], dark[2],
                    alpha * if (rowHovered) 0.65f else 0.48f
                )
                // The dark outline is drawn first, grown by outline on each side and clamped to
                // the viewport horizontally and the row vertically, so the colored mark painted
                // over it appears framed.
                GL11.glRectf(
                    maxOf(viewport.left, left - outline),
                    maxOf(visual.bounds.y, markTop - outline),
                    minOf(viewport.right, right + outline),
                    minOf(top, markTop + markHeight + outline)
                )
                GL11.glColor4f(
                    red, green, blue,
                    alpha * if (rowHovered) 1f else LayoutDefinitions.hullModMarkIdleAlpha
                )
                if (mark == HullModMark.BLACKLIST) {
                    // The blacklist mark is split by a gap of 18 percent of its height, capped at
                    // 3 scaled units. Example: markHeight 20 at scale 1 gives 3.6 capped to 3, so
                    // bars run from markTop to markTop plus 8.5 and from markTop plus 11.5 to
                    // markTop plus 20.
                    val channel = minOf(markHeight * 0.18f, 3f * metrics.scale)
                    val middle = markTop + markHeight / 2f
                    GL11.glRectf(left, markTop, right, middle - channel / 2f)
                    GL11.glRectf(left, middle + channel / 2f, right, markTop + markHeight)
                } else {
                    GL11.glRectf(left, markTop, right, markTop + markHeight)
                }
            }
        } finally {
            GL11.glPopAttrib()
        }
    }

    /**
     * Converts 0 to 255 channels to the 0 to 1 floats glColor4f expects; alpha is dropped because
     * callers supply their own.
     */
    private fun Color.toRgb(): FloatArray =
        floatArrayOf(red / 255f, green / 255f, blue / 255f)

    /**
     * A live panel is only refitted, a building or retired attachment blocks, and an old
     * attachment is replaced only after it releases. The disposers are registered and the
     * attachment published before the overlay is built, so a close arriving mid-build can still
     * dispose whatever exists by then.
     */
    fun install(
        workspace: UIPanelAPI,
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        state: HullModState,
        refresh: () -> Unit
    ) {
        installed[dialog]?.let { attachment ->
            if (attachment.retired || attachment.factoryPending) return
            attachment.panel.get()?.let { panel ->
                panel.fillParent(dialog)
                return
            }
            // The panel was lost; the old attachment must release in its own scene before a new
            // one is built, otherwise install gives up.
            if (!release(dialog, attachment)) return
        }
        val attachment = Attachment(dialog)
        val host = WeakReference(dialog)
        val workspaceHost = WeakReference(workspace)
        // Disposers read the weak refs at close time, so they remove whatever panel and plugin
        // exist then, including none.
        attachment.resources.own("native-overlay", release = {
            val panel = attachment.panel.get() ?: return@own
            attachment.panel = WeakReference(null)
            host.get()?.let { NativePanelTree.unmount(it, panel) }
        })
        attachment.resources.own("overlay-input", release = PluginCloseAction(attachment))
        installed[dialog] = attachment
        owners.getOrPut(workspace) { mutableListOf() }.add(WeakReference(attachment))
        try {
            val lifecycle = RFDebugLog.lifecycle(dialog, "hullmod")
            // Per-overlay state shared by the callbacks below; rows holds the latest visible rows
            // so the group action usually need not recompute them.
            val rows = Ref.ObjectRef<List<VisibleRow<HullModRowVisual>>>().apply { element = emptyList() }
            val rowWindow = RowWindow()
            val windowMode = Ref.ObjectRef<Boolean?>()
            val themeDumped = Ref.BooleanRef()
            val groupRevision = Ref.LongRef().apply { element = -1L }
            val groupSets = Ref.ObjectRef<List<HullModGroupSet>>().apply { element = emptyList() }
            val groupBadgeLoggedRevision = Ref.LongRef().apply { element = -1L }
            val failureNotice = Ref.ObjectRef<TooltipMakerAPI?>()
            val failureNoticeSeconds = Ref.FloatRef()
            // The overlay acts only while the attachment is live in its scene, the mode is
            // ENHANCED and the dialog, table and panel are still mounted.
            val overlayPlugin = PickerOverlay(PluginActiveCheck(attachment, workspaceHost, dialog, table))
            overlayPlugin.apply {
                // A failure notice counts down by frame time and is removed once it runs out.
                install(AdvanceNoticeBehavior(failureNotice, failureNoticeSeconds, this))
                commandHandler = CommandHandler(this, failureNotice, dialog, failureNoticeSeconds)
                // Reloads the marks before calling the caller's refresh so the refresh sees new
                // data.
                requestRefresh = RefreshAction(state, refresh)
                // Hover input is live only while no search field has focus and no modal blocks it.
                val hoverScope = inputSession.scope(InputScope.HOVER, HullModHoverScopeCondition(state, this))
                inputSession.foreground(hoverScope)
                // The GROUP action resolves the hovered row's id and gives null when the pointer is
                // over no row.
                inputSession.registerCategory(
                    ActionCategory.GROUP,
                    hoverScope,
                    command = RowResolver(table, rows, dialog, rowWindow),
                )
                render(10, HullModMarkRenderAction(
                    rows, dialog, table, rowWindow, windowMode, lifecycle, state,
                    groupRevision, groupSets, groupBadgeLoggedRevision, themeDumped,
                ))
                // Ctrl-click blacklists and shift-click favours the row under the pointer.
                input(20, HullModMarkToggleInput(rows, dialog, table, rowWindow))
            }
            attachment.plugin = WeakReference(overlayPlugin)
            // release may have run while the plugin was built; the build then ends here, clearing
            // factoryPending first so finally does not release again.
            if (attachment.retired) {
                attachment.factoryPending = false
                release(dialog, attachment)
                return
            }
            // The panel matches the dialog's size and is anchored at its top left.
            val panel = Global.getSettings()
                .createCustom(dialog.width, dialog.height, overlayPlugin as CustomUIPanelPlugin)
            attachment.panel = WeakReference(panel)
            overlayPlugin.panel = panel
            // Each retired check stops further mounting; factoryPending is still true on these
            // returns, so finally carries out the release.
            if (attachment.retired) return
            NativePanelTree.mountOnce(dialog, panel)
            if (attachment.retired) return
            panel.position.inTL(0f, 0f)
            if (attachment.retired) return
            RFDebugLog.diagnostic(
                feature = "native_item_theme",
                panel = "hullmod",
                lifecycle = lifecycle,
                target = "result_item",
                phase = "attach",
                status = "success",
                fields = mapOf(
                    "colorStyle" to RefitSettings.colorStyle.name,
                    "themeEnabled" to UiPalette.themesNativeItems(),
                    "dialog" to mapOf(
                        "x" to dialog.left, "y" to dialog.bottom,
                        "w" to dialog.width, "h" to dialog.height
                    ),
                    "table" to mapOf(
                        "x" to table.left, "y" to table.bottom,
                        "w" to table.width, "h" to table.height
                    )
                )
            )
        } catch (error: Throwable) {
            // forget=false keeps the retired attachment installed, so later install calls return
            // early until close or closeFor removes it; the error is then rethrown.
            attachment.factoryPending = false
            release(dialog, attachment, forget = false)
            if (RefitSettings.dumpUiDiagnostics) RFDebugLog.diagnostic(
                feature = "native_item_theme",
                panel = "hullmod",
                lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                target = "result_item",
                phase = "prepare",
                status = "failure",
                reason = "mark_overlay_prepare_failed",
                fields = mapOf(
                    "errorType" to error::class.java.simpleName,
                    "retryBoundary" to "EXPLICIT_CLOSE"
                )
            )
            throw error
        } finally {
            // On normal completion factoryPending is cleared with no release; a release requested
            // during the build is carried out here.
            val schedule = attachment.factoryPending
            attachment.factoryPending = false
            if (schedule && attachment.retired) release(dialog, attachment)
        }
    }
}
