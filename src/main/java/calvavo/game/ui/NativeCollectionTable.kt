/*
 * Builds a game-native sortable table inside a custom panel from an item snapshot and keeps it in
 * step with later snapshots. The companion's create assembles a hidden root panel, the native
 * table, its header buttons and rows, a background layer per row and two input overlays, calling
 * current() after every native step so building stops once the owner is gone. project then
 * recolours, enables, highlights and re-tooltips the rows built at creation, active switches
 * native input and tooltips on or off, publish makes the root visible, and close tears everything
 * down. Row and header clicks go to the action callback along with a closure that rechecks whether
 * the clicked control is still live.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import org.lwjgl.opengl.GL11
import calvavo.api.ui.ItemActionKind
import calvavo.api.ui.ItemColumnAlignment
import calvavo.api.ui.ItemSnapshot
import calvavo.api.ui.ItemTable
import calvavo.api.ui.ItemTableAppearance
import calvavo.api.ui.ItemTableCell
import calvavo.api.ui.ItemTooltip
import calvavo.api.ui.NativeText
import calvavo.api.ui.SecondaryActivation
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiInputAdmission
import calvavo.game.ui.GameAccess.getFieldsMatching
import calvavo.game.ui.GameAccess.invoke
import calvavo.game.ui.GameAccess.uniqueFieldValue
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.ItemTableLayout
import calvavo.ui.layout.LayoutDefinitions

/**
 * Only create builds instances. The callbacks are nullable vars so close can drop them, and any
 * plugin callback that arrives after closing then sees null and does nothing.
 */
internal class NativeCollectionTable private constructor(
    private val parent: CustomPanelAPI,
    val definition: ItemTable,
    val snapshot: ItemSnapshot,
    val budget: UiBudget,
    private var qualified: (() -> Boolean)?,
    internal var admission: (() -> UiInputAdmission)?,
    internal var alive: (() -> Boolean)?,
    private var action: ((String, ItemActionKind, InputEventAPI, () -> Boolean) -> Boolean)?,
    internal var failure: ((Throwable) -> Unit)?
) {
    /**
     * Set by create and cleared by close; the getters and mounted() rely on these native
     * references.
     */
    internal var root: CustomPanelAPI? = null
    private var tooltip: TooltipMakerAPI? = null
    private var table: UIPanelAPI? = null
    private var headerInput: CustomPanelAPI? = null
    private var rowInput: CustomPanelAPI? = null
    /**
     * Header buttons in the same order as definition.columns, so a list index is also a column
     * index.
     */
    internal var headers = emptyList<ButtonAPI>()
    /**
     * Row buttons keyed by card key, in the order of the snapshot given to create; later snapshots
     * can only update these keys.
     */
    private val rows = linkedMapOf<String, ButtonAPI>()
    /**
     * Background colour per card key, read each frame by that row's background panel.
     */
    internal val backgrounds = linkedMapOf<String, Color?>()
    internal val favorites = linkedSetOf<String>()
    /**
     * Cell labels per row, indexed like definition.columns, so project can recolour them by
     * column.
     */
    private val rowLabels = linkedMapOf<String, List<LabelAPI>>()
    internal var appearance: ItemTableAppearance = definition.appearance
    private var emptyLabel: LabelAPI? = null
    private var defaultEmptyColor: Color? = null
    /**
     * The tooltip content last projected for each row; attachedTips holds the creators actually
     * registered on the buttons.
     */
    internal val tipSources = linkedMapOf<String, RowTip>()
    internal val attachedTips = linkedMapOf<String, TooltipMakerAPI.TooltipCreator>()
    /**
     * Rows whose tooltip threw once; they get no tooltip until project supplies different content.
     */
    internal val failedTips = mutableSetOf<String>()
    /**
     * Key of the row whose tooltip was last built, so scrolling can rebuild just that one.
     */
    internal var openTip: String? = null
    /**
     * Scroll offset seen when tooltips were last checked; a change triggers observeTooltipScroll's
     * rebuild.
     */
    private var tooltipOffset = 0.0f
    /**
     * True only during addTooltipTo, so close can refuse to run in the middle of an attach.
     */
    private var attachingTip = false
    /**
     * Stays true until create's finally block, which keeps tooltips and mounted() switched off
     * while the table is being built.
     */
    internal var preparing = true
    internal var retired = false
    private var closed = false
    internal data class RowTip(val rich: ItemTooltip?, val text: String) {
        /**
         * With rich content the two tips are compared by rich.same; without it they match only if
         * neither has rich content and the texts are equal.
         */
        fun same(other: RowTip?) = other != null &&
            if (rich != null) rich.same(other.rich) else other.rich == null && text == other.text
        /**
         * A tip counts as present when its rich content is non-null or, lacking rich content, its
         * text is not blank; absent tips are never attached.
         */
        val present: Boolean
            get() = if (rich != null) rich.content != null else text.isNotBlank()
    }

    // Fails once the table is retired or its owner reports it is gone.
    internal fun current() {
        // A null alive callback also fails here, so after close every call that goes through
        // current() throws.
        check(!retired && alive?.invoke() == true) { "native_table_preparation_retired" }
    }

    /**
     * True only after creation when the whole chain is in place: root is a direct child of parent,
     * tooltip and table sit under root, the header overlay is a direct child of root and the row
     * overlay sits under the scroller.
     */
    fun mounted(): Boolean {
        if (retired || preparing) return false
        val currentRoot = root ?: return false
        if (!NativePanelTree.isDirectChild(parent, currentRoot)) return false
        if (!NativePanelTree.isMountedUnder(currentRoot, tooltip ?: return false)) return false
        if (!NativePanelTree.isMountedUnder(currentRoot, table ?: return false)) return false
        return NativePanelTree.isDirectChild(currentRoot, headerInput ?: return false) &&
            NativePanelTree.isMountedUnder(scroller, rowInput ?: return false)
    }

    /**
     * Read reflectively from the native table; throws if the table is absent, before creation or
     * after close.
     */
    val rowHeight: Float
        get() = (checkNotNull(table).invoke("getItemHeight") as Number).toFloat()
    val scroller: ScrollPanelAPI
        get() = checkNotNull(checkNotNull(table).invoke("getList")).invoke("getScroller") as ScrollPanelAPI
    val rowGap: Float
        get() = (checkNotNull(checkNotNull(table).invoke("getList")).invoke("getItemPad") as Number).toFloat()
    /**
     * Null means native input has never been set, so the first active call always applies its
     * value.
     */
    private var nativeInput: Boolean? = null

    /**
     * Latched when toggling native input throws; active then returns at once on every later call.
     */
    private var inputFailure = false

    /**
     * Switches the native table's own input processing, doing the work only when the state
     * changes. Turning it on attaches all row tooltips; turning it off detaches them only while
     * admission reports BLOCKED.
     */
    fun active(value: Boolean) {
        if (inputFailure) return
        if (nativeInput != value) try {
            table?.invoke("setSkipInputProcessing", !value)
            nativeInput = value
            if (value) attachTips()
            else if (admission?.invoke() == UiInputAdmission.BLOCKED) attachedTips.keys.toList().forEach(::detachTip)
        } catch (error: Throwable) {
            inputFailure = true
            throw error
        }
        // Runs on every enabling call, even when the state did not change, so scrolling is noticed
        // each input frame.
        if (value) observeTooltipScroll()
    }
    /**
     * Fades out and removes a tooltip that is already showing before clearing the button's
     * tooltip, so nothing lingers on screen.
     */
    internal fun detachTip(key: String) {
        if (!attachedTips.containsKey(key)) return
        val button = checkNotNull(rows[key])
        button.invoke("getTooltip")?.let { old ->
            checkNotNull(old.invoke("getFader")).invoke("forceOut")
            button.invoke("forceRemoveTooltip")
        }
        button.invoke("setTooltip", 0.0f, null)
        attachedTips.remove(key)
        if (openTip == key) openTip = null
    }

    // The source must be the very instance registered for the row, not merely an equal one.
    internal fun tooltipCurrent(key: String, source: RowTip) = !retired && !preparing &&
        nativeInput == true && tipSources[key] === source && key !in failedTips &&
        qualified?.invoke() == true && mounted() && NativeGeometry.intersection(checkNotNull(rows[key]), scroller) != null

    private fun attachTips() {
        if (nativeInput != true || retired || preparing) return
        tipSources.forEach { (key, source) -> attachTip(key, source) }
    }

    internal fun attachTip(key: String, source: RowTip) {
        if (nativeInput != true || retired || preparing) return
        if (!source.present || key in attachedTips || key in failedTips) return
        val button = rows.getValue(key)
        val rich = source.rich
        // Width comes from the rich tooltip's preferred width or 500, capped by the budget; a
        // 300-wide budget with no rich tip gives tooltipWidth(300).
        val width = NativeControls.tooltipWidth(minOf(rich?.preferredWidth ?: 500.0f, budget.width))
        val creator = NativeCollectionTableTipCreator(width, this, key)
        // Registered before the native call so a re-entrant attach for the same key returns early.
        attachedTips[key] = creator
        attachingTip = true
        try {
            checkNotNull(tooltip).addTooltipTo(creator, button, TooltipMakerAPI.TooltipLocation.BELOW, false)
        } finally {
            attachingTip = false
        }
        // Called after attaching so a table retired during addTooltipTo throws instead of
        // continuing.
        current()
    }

    private fun observeTooltipScroll() {
        // When the offset moves from 0 to 40, tooltipOffset becomes 40 and the open tooltip is
        // detached and attached again so it follows the scrolled row.
        val current = offset()
        if (current == tooltipOffset) return
        tooltipOffset = current
        openTip?.let {
            detachTip(it)
            tipSources[it]?.let { source -> attachTip(it, source) }
        }
    }

    /**
     * Changes appearance only within what sameCreation allows, and updates only rows that already
     * exist.
     */
    fun project(snapshot: ItemSnapshot, enabled: Boolean, active: Boolean, appearance: ItemTableAppearance = this.appearance) {
        current()
        check(this.appearance.sameCreation(appearance)) { "table_creation_appearance_changed" }
        this.appearance = appearance
        emptyLabel?.setColor(appearance.emptyColor ?: checkNotNull(defaultEmptyColor))
        current()
        headers.forEachIndexed { index, button ->
            button.setEnabled(enabled && appearance.showHeader && definition.columns[index].enabled)
            current()
        }
        // Cards absent from the creation snapshot have no button and are skipped.
        snapshot.items.forEach { card ->
            val button = rows[card.key] ?: return@forEach
            val rich = card.tooltip
            // A blank description falls back to the cell texts joined by " · ", so cells "A" and
            // "B" give "A · B".
            val next = RowTip(rich, card.description.ifBlank { card.cells.joinToString(" · ") { it.text } })
            // Only changed content resets the row: its old tooltip is removed and any earlier
            // failure is forgotten.
            if (!next.same(tipSources[card.key])) {
                detachTip(card.key)
                tipSources[card.key] = next
                failedTips.remove(card.key)
            }
            backgrounds[card.key] = card.tableBackground
            if (card.tableFavorite) favorites.add(card.key) else favorites.remove(card.key)
            button.setEnabled(enabled && card.enabled)
            current()
            val cells = card.cells.associateBy(ItemTableCell::columnId)
            // Each label takes its column's cell colour, falling back to the card colour, and
            // getValue throws if a column has no cell.
            rowLabels[card.key]?.forEachIndexed { index, label ->
                label.setColor(cells.getValue(definition.columns[index].id).color ?: card.color)
                current()
            }
            if (card.selected) button.highlight() else button.unhighlight()
            current()
        }
        // Applied after all rows are updated so that attached tooltips see the new sources.
        active(active)
        if (active) attachTips()
    }

    /**
     * Create leaves the root transparent; it is shown only once the full mount chain is confirmed.
     */
    fun publish() {
        current()
        check(mounted()) { "native_table_mount_unresolved" }
        root!!.setOpacity(1.0f)
    }

    /**
     * Clamped so a negative scroller offset reads as 0.
     */
    fun offset() = scroller.getYOffset().coerceAtLeast(0.0f)
    /**
     * Negative values are clamped to 0, and any open tooltip is rebuilt for the new position.
     */
    fun offset(value: Float) {
        scroller.setYOffset(value.coerceAtLeast(0.0f))
        observeTooltipScroll()
    }

    /**
     * Returns at once after a successful close. A close that throws leaves closed false, so it can
     * be run again.
     */
    fun close() {
        if (closed) return
        // Retirement and callback removal happen before the preparing check, so a call made during
        // create still leaves the table retired even though the check then throws.
        retired = true
        qualified = null
        admission = null
        alive = null
        action = null
        failure = null
        check(!preparing && !attachingTip) { "native_table_prepare_pending" }
        val failures = mutableListOf<Throwable>()
        attachedTips.keys.toList().forEach { key -> runCatching { detachTip(key) }.onFailure(failures::add) }
        // If any tooltip stays attached, close stops here with the first error and the rest
        // suppressed, keeping the native references for a retry.
        if (attachedTips.isNotEmpty()) throw failures.first().also { first ->
            failures.drop(1).forEach { failure -> if (failure !== first) first.addSuppressed(failure) }
        }
        tipSources.clear()
        failedTips.clear()
        openTip = null
        // Each teardown step runs even when an earlier one fails; the root counts as removed only
        // if parent no longer lists it.
        root?.let { created ->
            runCatching { table?.invoke("setSkipInputProcessing", true) }.onFailure(failures::add)
            runCatching { headerInput?.let(NativePanelTree::cancelInputs) }.onFailure(failures::add)
            runCatching { rowInput?.let(NativePanelTree::cancelInputs) }.onFailure(failures::add)
            runCatching { NativePanelTree.unmount(parent, created) }.onFailure(failures::add)
            if (parent.getChildrenCopy().any { it === created }) throw (failures.firstOrNull() ?: IllegalStateException("native_table_unmount_unresolved")).also { first ->
                failures.drop(1).forEach { failure -> if (failure !== first) first.addSuppressed(failure) }
            }
        }
        headers = emptyList()
        rows.clear()
        backgrounds.clear()
        favorites.clear()
        rowLabels.clear()
        emptyLabel = null
        defaultEmptyColor = null
        root = null
        tooltip = null
        table = null
        headerInput = null
        rowInput = null
        closed = true
        // References are cleared and closed is set first; only then are the collected failures
        // rethrown, the first one carrying the rest as suppressed.
        if (failures.isNotEmpty()) throw failures.first().also { first -> failures.drop(1).forEach { failure -> if (failure !== first) first.addSuppressed(failure) } }
    }

    companion object {
        /**
         * Uses the default appearance's accent strength, not the table's current appearance.
         */
        internal fun backgroundStrength(enabled: Boolean, selected: Boolean): Float = ItemTableAppearance().accentStrength(enabled, selected)

        /**
         * Fills a rectangle with a blended colour. A colour alpha of 128 and an alpha of 0.5 give
         * a GL alpha of 128/255*0.5, about 0.25.
         */
        internal fun drawFlat(bounds: LayoutRect, color: Color, alpha: Float) {
            // Skips drawing for zero, negative or non-finite alpha and for fully transparent
            // colours.
            if (!alpha.isFinite() || alpha <= 0.0f || color.alpha == 0) return
            // All GL state is saved and restored in finally so the texture, depth, alpha-test,
            // cull and blend changes do not leak into later game rendering.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D)
                GL11.glDisable(GL11.GL_DEPTH_TEST)
                GL11.glDisable(GL11.GL_ALPHA_TEST)
                GL11.glDisable(GL11.GL_CULL_FACE)
                GL11.glEnable(GL11.GL_BLEND)
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                GL11.glColor4f(color.red / 255.0f, color.green / 255.0f, color.blue / 255.0f, color.alpha / 255.0f * alpha)
                GL11.glRectf(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height)
            } finally {
                GL11.glPopAttrib()
            }
        }

        fun create(
            parent: CustomPanelAPI,
            budget: UiBudget,
            definition: ItemTable,
            snapshot: ItemSnapshot,
            retain: (NativeCollectionTable) -> Unit,
            qualified: () -> Boolean,
            admission: () -> UiInputAdmission,
            alive: () -> Boolean,
            secondary: SecondaryActivation,
            action: (String, ItemActionKind, InputEventAPI, () -> Boolean) -> Boolean,
            failure: (Throwable) -> Unit
        ): NativeCollectionTable {
            // Validation and width calculation happen before anything native is created.
            definition.validate(snapshot)
            val widths = ItemTableLayout.columns(definition, budget.width)
            val view = NativeCollectionTable(parent, definition, snapshot, budget,
                qualified, admission, alive, action, failure)
            // The owner gets the view before building starts, so it can close it even if create
            // throws.
            retain(view)
            try {
            val custom = Global.getSettings().createCustom(
                budget.width,
                budget.height,
                object : BaseCustomUIPanelPlugin() {
                    // Native input follows mounted and qualified each frame, even when neither
                    // overlay receives events.
                    override fun processInput(events: MutableList<InputEventAPI>?) {
                        try {
                            view.active(view.mounted() &&
                                view.qualified?.invoke() == true)
                        } catch (error: Throwable) {
                            runCatching { view.active(false) }
                            view.failure?.invoke(error)
                        }
                    }

                    override fun render(alphaMult: Float) {
                        try {
                            if (view.mounted()) view.observeTooltipScroll()
                        } catch (error: Throwable) {
                            runCatching { view.active(false) }
                            view.failure?.invoke(error)
                        }
                    }
                }
            )
            view.root = custom
            view.current()
            // Hidden until publish sets opacity 1.
            custom.setOpacity(0.0f)
            view.current()
            val position = parent.addComponent(custom)
            view.current()
            position.inTL(budget.x, budget.y)
            view.current()
            // The appearance's surface colour is painted beneath the table by the root's first child.
            custom.addComponent(Global.getSettings().createCustom(budget.width, budget.height, CollectionSurfacePlugin(view, parent))).inTL(0.0f, 0.0f)
            view.current()
            val element = NativeControls.prepareElement(custom, budget.width, budget.height)
            val tip = element.element
            view.tooltip = tip
            view.current()
            val titles = definition.columns.map {
                // The sorted column's title gets " v" when descending and " ^" when ascending.
                it.title + if (it.id == definition.sortColumn) {
                    if (definition.descending) " v" else " ^"
                } else ""
            }
            val panel = NativeControls.beginCollectionTable(tip, titles, widths, definition.appearance) { view.current() }
            view.table = panel
            view.current()
            // Native input starts off; the plugins turn it on once the table is mounted and
            // qualified.
            view.active(false)
            view.current()
            val tableHeader = panel.invoke("getHeader") as UIPanelAPI
            // Each native header column must hold exactly one ButtonAPI field, found reflectively;
            // single throws otherwise.
            view.headers = (tableHeader.invoke("getColumns") as List<*>).map { column ->
                checkNotNull(column)
                column.getFieldsMatching(searchSuperclass = true)
                    .single { ButtonAPI::class.java.isAssignableFrom(it.type) }
                    .get(column) as ButtonAPI
            }
            val nativeRows = mutableListOf<Any>()
            snapshot.items.forEach { card ->
                val byId = card.cells.associateBy(ItemTableCell::columnId)
                // Cells are passed in column order as alignment, colour and text triples; END
                // columns align right, all others left.
                val row = checkNotNull(tip.addRow(*definition.columns.flatMap { column ->
                    val cell = byId.getValue(column.id)
                    listOf(if (column.alignment == ItemColumnAlignment.END) Alignment.RMID else Alignment.LMID,
                        cell.color ?: card.color, cell.text)
                }.toTypedArray()))
                view.current()
                // Tags the native row with the card key.
                tip.setIdForAddedRow(card.key)
                view.current()
                view.rows[card.key] = row.invoke("getButton") as ButtonAPI
                nativeRows.add(row)
                view.current()
            }
            NativeControls.finishCollectionTable(tip, panel, budget.height, I18n.text("catalog.noMatches"), definition.appearance.showHeader) { view.current() }
            view.current()
            // The table panel must hold exactly one LabelAPI field, taken as the empty-list label;
            // its original colour is kept for appearances that set no empty colour.
            val label = GameAccess.uniqueFieldValue(panel, LabelAPI::class.java) as LabelAPI
            view.emptyLabel = label
            view.defaultEmptyColor = label.color
            label.setColor(definition.appearance.emptyColor ?: checkNotNull(view.defaultEmptyColor))
            view.current()
            // Mounted before headers and rows are measured, since fitting reads their laid-out
            // widths.
            element.mount(custom, 0.0f, 0.0f)
            view.current()
            view.headers.forEachIndexed { index, button ->
                NativeControls.prepareButtonPanel(button) { view.current() }
                val label = NativeControls.buttonTitle(button) ?: error("native_table_header_label_unavailable")
                view.current()
                val column = definition.columns[index]
                val marker = if (column.id == definition.sortColumn) (if (definition.descending) " v" else " ^") else ""
                val original = column.title + marker
                // Usable width is the button width minus both insets, never below 0.
                val available = (button.position.width - 2.0f * LayoutDefinitions.nativeControlHorizontalInset).coerceAtLeast(0.0f)
                val markerWidth = NativeText.measure(label, marker) ?: error("native_table_font_unavailable")
                // The marker is never truncated; the title is fitted into whatever width remains
                // and the marker is appended.
                require(markerWidth <= available) { "native_table_sort_marker_budget_unavailable" }
                val base = NativeText.fit(label, column.title, available - markerWidth) ?: error("native_table_font_unavailable")
                view.current()
                label.setText(base.text + marker)
                view.current()
                label.invoke("autoSize")
                view.current()
                // The header tooltip shows the full unshortened title with its marker.
                tip.addTableHeaderTooltip(index, original)
                view.current()
            }
            nativeRows.forEachIndexed { rowIndex, row ->
                val card = snapshot.items[rowIndex]
                val button = view.rows.getValue(card.key)
                // The row button's panel must be the very row object added above; a mismatch means
                // rows and cards are out of step.
                check(NativeControls.prepareButtonPanel(button) { view.current() } === row) {
                    "native_table_row_model_mismatch"
                }
                val labels = row.invoke("getLabels") as List<*>
                view.current()
                check(labels.size == definition.columns.size) { "native_table_row_columns_unavailable" }
                view.rowLabels[card.key] = labels.map { it as LabelAPI }
                definition.columns.forEachIndexed { index, column ->
                    val cell = row.invoke("getCol", index) as UIPanelAPI
                    val label = labels[index] as LabelAPI
                    val value = card.cells.single { it.columnId == column.id }.text
                    // Each cell's text is shortened to the cell width less 10, never below 0.
                    val fit = NativeText.fit(label, value, (cell.position.width - 10.0f).coerceAtLeast(0.0f))
                        ?: error("native_table_font_unavailable")
                    view.current()
                    label.setText(fit.text)
                    view.current()
                    label.invoke("autoSize")
                    view.current()
                }
                val panel = row as UIPanelAPI
                // A custom panel the size of the row draws its background, clipped to the
                // scroller's visible area and stronger when the row is highlighted or a favourite.
                val background = Global.getSettings().createCustom(button.position.width, button.position.height,
                    CollectionBackgroundPlugin(view, card, button))
                view.current()
                val position = panel.addComponent(background)
                view.current()
                position.inTL(0.0f, 0.0f)
                view.current()
                // Sent to the bottom so the background draws beneath the row's labels.
                panel.sendToBottom(background)
                view.current()
            }
            // The row click overlay spans the scroller and is placed on its overlay layer.
            val body = Global.getSettings().createCustom(view.scroller.position.width, view.scroller.position.height,
                object : BaseCustomUIPanelPlugin(), UiSurfacePart {
                    private var stopped = false

                    // Set by cancelInputs during close so that input arriving later is ignored.
                    override fun cancelInput() { stopped = true }

                    override fun processInput(events: List<InputEventAPI>) {
                        if (stopped) return
                        try {
                            val enabled = view.mounted() && view.qualified?.invoke() == true
                            view.active(enabled)
                            if (enabled) {
                                events.forEach { event ->
                                    if (event.isConsumed || !event.isMouseEvent || !contains(custom, event.x, event.y)) return@forEach
                                    val x = event.x
                                    val y = event.y
                                    val kind = when {
                                        // A left press means SECONDARY only in SHIFT_LEFT mode
                                        // with shift held, otherwise ACTIVATE; a right press means
                                        // SECONDARY only in RIGHT mode; anything else is ignored.
                                        event.isLMBDownEvent -> if (secondary == SecondaryActivation.SHIFT_LEFT && event.isShiftDown) ItemActionKind.SECONDARY else ItemActionKind.ACTIVATE
                                        event.isRMBDownEvent && secondary == SecondaryActivation.RIGHT -> ItemActionKind.SECONDARY
                                        else -> return@forEach
                                    }
                                    if (contains(view.scroller, x, y)) {
                                        // Takes the first row whose button contains the point and
                                        // is still mounted under the table panel.
                                        view.rows.entries.firstOrNull { contains(it.value, x, y) && NativePanelTree.isMountedUnder(panel, it.value) }?.let { row ->
                                            val stillCurrent = {
                                                view.mounted() && view.rows[row.key] === row.value &&
                                                    NativePanelTree.isMountedUnder(panel, row.value)
                                            }
                                            // The closure lets the action check later that the
                                            // view is mounted and still holds this very button.
                                            // The event is consumed only when the action returns
                                            // true.
                                            if (view.action?.invoke(row.key, kind, event, stillCurrent) == true) event.consume()
                                        }
                                    }
                                }
                            }
                        } catch (error: Throwable) {
                            // Any error turns native input off before being reported; an error
                            // from that shutdown is dropped.
                            runCatching { view.active(false) }
                            view.failure?.invoke(error)
                        }
                    }
                })
            view.rowInput = body
            view.current()
            view.scroller.invoke("addToOverlay", body)
            view.current()
            body.position.inTL(0.0f, 0.0f)
            view.current()
            // The header click overlay covers the whole root panel.
            val header = Global.getSettings().createCustom(budget.width, budget.height,
                object : BaseCustomUIPanelPlugin(), UiSurfacePart {
                    private var stopped = false

                    override fun cancelInput() { stopped = true }

                    override fun processInput(events: List<InputEventAPI>) {
                        if (stopped) return
                        try {
                            val enabled = view.mounted() && view.qualified?.invoke() == true
                            view.active(enabled)
                            if (enabled) {
                                events.forEach { event ->
                                    if (event.isConsumed || !event.isMouseEvent || !contains(custom, event.x, event.y)) return@forEach
                                    val x = event.x
                                    val y = event.y
                                    if (event.isLMBDownEvent) {
                                        // Column index is -1 when no mounted header button
                                        // contains the point.
                                        val column = view.headers.withIndex().firstOrNull { contains(it.value, x, y) && NativePanelTree.isMountedUnder(panel, it.value) }?.index ?: -1
                                        // A click counts only when headers are shown and that
                                        // column is enabled.
                                        if (definition.appearance.showHeader && column >= 0 && definition.columns[column].enabled) {
                                            val stillCurrent = {
                                                view.mounted() && view.headers.getOrNull(column)
                                                    ?.let { NativePanelTree.isMountedUnder(panel, it) } == true
                                            }
                                            // Sends the column id, not the index, with
                                            // COLUMN_ACTIVATE; the closure rechecks that the
                                            // header button is still mounted.
                                            if (view.action?.invoke(definition.columns[column].id, ItemActionKind.COLUMN_ACTIVATE, event, stillCurrent) == true) event.consume()
                                        }
                                    }
                                }
                            }
                        } catch (error: Throwable) {
                            runCatching { view.active(false) }
                            view.failure?.invoke(error)
                        }
                    }
                })
            view.headerInput = header
            view.current()
            val headerPosition = custom.addComponent(header)
            view.current()
            headerPosition.inTL(0.0f, 0.0f)
            view.current()
            // Runs after every child of the root has been added, setting the header overlay's
            // place among them.
            NativeLayerOrder.orderLocalChildren(custom, listOf(header))
            view.current()
            } finally {
                // Cleared even on failure, so close can run after a failed create.
                view.preparing = false
            }
            return view
        }
    }
}
