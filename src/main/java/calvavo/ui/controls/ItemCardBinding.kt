/*
 * Mounts a fixed-size custom panel in a parent and fills it with content produced by an
 * ItemPresentation, replacing that content through staged candidate surfaces rather than editing
 * it in place. Each update checks the revision, reuses the current surface when appearance and
 * geometry match, and otherwise builds a hidden surface, prepares and activates a lease on it,
 * closes the previous candidate's scope and then makes the new surface visible. Selected, enabled
 * and hovered state is pushed to the current lease only when it changes, and close releases every
 * candidate scope before unmounting the panel. The companion render draws a card straight into a
 * FilterRow, either as one full-cell button with overlaid image, text and markers, or as one
 * button per piece for compact plans.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import kotlin.math.abs
import kotlin.math.max
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemMarker
import calvavo.api.ui.ItemPresentation
import calvavo.api.ui.ItemPresentationLease
import calvavo.api.ui.ItemPresentationMeasure
import calvavo.api.ui.ItemSummaryLine
import calvavo.api.ui.ItemTextTone
import calvavo.api.ui.ItemVisualState
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiUpdateStatus
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.ui.input.CancellableUiInput
import calvavo.ui.layout.ItemCardLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

/** Item card mounted in a parent panel whose presentation is swapped in through staged candidates. */
class ItemCardBinding(
    private val parent: UIPanelAPI,
    cell: LayoutRect,
    private val canInteract: () -> Boolean,
    private val contentActive: () -> Boolean = canInteract,
    presentation: ItemPresentation? = null,
    retain: (ItemCardBinding) -> Unit = {},
    private var action: ((String) -> Unit)? = null,
) : UiContentLease {
    // Assigned once in init; it stays uninitialized if createCustom throws, which is why
    // acceptsInput and close check isInitialized.
    lateinit var panel: CustomPanelAPI
        private set

    // Non-null only when the current lease is a NativeItemPresentation.Content; other
    // presentations give null, so update skips invalidating their pending input.
    internal val nativePresentation: NativeItemPresentation.Content?
        get() = current?.lease as? NativeItemPresentation.Content

    // True only while the binding is live, enabled both by setEnabled and by the card entry, and
    // both the panel and the published candidate's surface are still direct children of their
    // parents, so a detach made elsewhere turns input off.
    internal fun acceptsInput(): Boolean {
        if (retired || closed || failed || !lifecycleActive || !inputEnabled ||
            entry?.enabled != true || !::panel.isInitialized ||
            !NativePanelTree.isDirectChild(parent, panel)
        ) return false
        val candidate = current ?: return false
        if (!candidate.published) return false
        val candidateSurface = candidate.surface ?: return false
        return NativePanelTree.isDirectChild(panel, candidateSurface)
    }

    override val contentHeight: Float
        get() = panel.position.height

    private var entry: ItemCard? = null
    // Starts at -1 so the first update with any revision of 0 or more passes the staleness checks.
    private var revision = -1L
    private var closed = false
    private var retired = false
    // True during init and during each update's preparation; close refuses to run while it is set.
    private var preparing = true
    // Set while close runs, so a cancelInput raised during teardown does not call close again.
    private var closing = false
    private var inputEnabled = true
    private var lifecycleActive = true
    private var hovered = false
    // Last selected, enabled and hovered triple sent to the lease; null forces the next present to
    // send.
    private var visualSignature: List<Boolean>? = null
    // The default renderer calls action with the card key only while the binding is not retired or
    // failed, canInteract holds and the entry is enabled; close nulls action, so later clicks do
    // nothing.
    private val renderer: ItemPresentation =
        presentation ?: NativeItemPresentation(true) {
            if (!retired && !failed && canInteract()) {
                entry?.takeIf(ItemCard::enabled)?.let { action?.invoke(it.key) }
            }
        }

    /** A prepared content surface together with the resources it owns. */
    private class Candidate {
        /**
         * Owns the surface unmount, the prepare-pending check, the lease and any resources
         * registered during preparation; closing it tears the candidate down.
         */
        val scope = UiResourceScope()
        var surface: CustomPanelAPI? = null
        var lease: ItemPresentationLease? = null
        var preparing = true
        /**
         * Set only after the candidate is current and state has been presented; input admission
         * for its content depends on it.
         */
        var published = false
    }

    private var current: Candidate? = null
    // Holds the candidate being built so close can release it if preparation throws before it
    // becomes current.
    private var staging: Candidate? = null
    private var measurement: ItemPresentationMeasure? = null
    // The throwable that failed an update; once set, update returns FAILED and present and the
    // default action stop. Close clears it.
    internal var failure: Throwable? = null
        private set
    private var failed = false

    init {
        // retain runs before the panel is created, so the caller holds the binding even if
        // construction throws partway.
        retain(this)
        try {
            panel = Global.getSettings().createCustom(
                cell.width,
                cell.height,
                object : BaseCustomUIPanelPlugin(), CancellableUiInput {
                    override fun cancelInput() {
                        if (!closing) close()
                    }
                },
            )
            // Each ensureCurrent aborts construction once the binding is closed or contentActive
            // turns false.
            ensureCurrent()
            val position = parent.addComponent(panel)
            ensureCurrent()
            position.inTL(cell.x, cell.y)
            ensureCurrent()
        } finally {
            // Cleared in finally so close can run after a failed construction.
            preparing = false
        }
    }

    private fun ensureCurrent() {
        // Inside update this throw is caught and marks the binding failed.
        if (retired || closed || !contentActive()) error("item_content_retired")
    }

    // Hover only counts while input is enabled, the lifecycle is active and the entry is enabled,
    // so a disabled card never shows hover.
    private fun state() = ItemVisualState(
        selected = entry?.selected == true,
        enabled = inputEnabled && entry?.enabled == true,
        hovered = hovered && inputEnabled && lifecycleActive && entry?.enabled == true,
    )

    // Example: observePointer called every frame with the pointer staying inside yields the same
    // triple, so lease.present runs only once.
    private fun present() {
        if (closed || retired || failed) return
        val value = state()
        val signature = listOf(value.selected, value.enabled, value.hovered)
        if (signature == visualSignature) return
        current?.lease?.present(value)
        visualSignature = signature
    }

    override fun setEnabled(value: Boolean) {
        inputEnabled = value
        current?.lease?.setEnabled(value)
        present()
    }

    // Clears hover, so after reactivate the card stays unhovered until the next observePointer.
    override fun deactivate() {
        lifecycleActive = false
        hovered = false
        current?.lease?.deactivate()
        present()
    }

    override fun reactivate() {
        lifecycleActive = true
        current?.lease?.reactivate()
        present()
    }

    /** Applies a card revision, preparing a replacement surface when appearance or geometry changes. */
    fun update(
        value: ItemCard,
        nextRevision: Long,
        measured: ItemPresentationMeasure? = null,
        arrangedHeight: Float? = null,
    ): UiUpdateStatus {
        if (closed || retired) return UiUpdateStatus.CLOSED
        if (failed) return UiUpdateStatus.FAILED
        require(nextRevision >= 0L)
        // False when there is no previous entry, so the first update always measures and builds a
        // surface.
        val content = entry?.appearance(value) == true
        // An explicit measurement wins; the stored one is reused only when content matches;
        // otherwise the card is measured at the panel width.
        val plan = measured ?: measurement?.takeIf { content }
            ?: renderer.measure(value, panel.position.width)
        // These checks run before the try block, so a bad measurement throws to the caller without
        // marking the binding failed. abs(x) <= Float.MAX_VALUE rejects NaN and infinities.
        require(plan.width == panel.position.width && abs(plan.height) <= Float.MAX_VALUE && plan.height > 0f) {
            "item_measurement_budget_mismatch"
        }
        // Without an arranged height the panel never shrinks. Example: plan height 40 and panel
        // height 60 give 60; an arranged 50 is accepted, an arranged 30 fails.
        val targetHeight = arrangedHeight ?: max(plan.height, panel.position.height)
        require(abs(targetHeight) <= Float.MAX_VALUE && targetHeight >= plan.height) {
            "item_arranged_height_unavailable"
        }
        // The plan is compared by reference, so only the stored measurement object itself counts
        // as the same geometry.
        val sameGeometry = measurement === plan && current?.surface?.position?.height == targetHeight
        if (nextRevision < revision) return UiUpdateStatus.STALE
        // An equal revision is accepted only when content and the selected and enabled flags are
        // unchanged; with the same geometry it reports UNCHANGED, otherwise it rebuilds.
        if (nextRevision == revision) {
            when {
                !content -> return UiUpdateStatus.STALE
                entry?.selected != value.selected -> return UiUpdateStatus.STALE
                entry?.enabled != value.enabled -> return UiUpdateStatus.STALE
            }
            if (sameGeometry) return UiUpdateStatus.UNCHANGED
        }
        nativePresentation?.row?.invalidatePendingInput()
        // Fast path: updates the entry, revision and visuals on the existing surface without
        // building a new one.
        if (content && sameGeometry) {
            entry = value
            revision = nextRevision
            present()
            return UiUpdateStatus.APPLIED
        }
        panel.position.setSize(plan.width, targetHeight)
        val candidate = Candidate()
        staging = candidate
        // Reads candidate.surface when the scope closes, so it unmounts whatever surface was
        // attached by then.
        candidate.scope.own("surface") {
            candidate.surface?.let { NativePanelTree.unmount(panel, it) }
        }
        // Closing this scope while the candidate is still preparing raises an error.
        candidate.scope.own("prepare-return") {
            if (!candidate.preparing) Unit else error("item_content_prepare_pending")
        }
        preparing = true
        try {
            val surface = Global.getSettings().createCustom(plan.width, targetHeight, null)
            candidate.surface = surface
            ensureCurrent()
            // Hidden until the prepared content is published.
            surface.setOpacity(0f)
            ensureCurrent()
            val position = panel.addComponent(surface)
            ensureCurrent()
            position.inTL(0f, 0f)
            ensureCurrent()
            // The lease receives the current lease's saved state, a still-preparing probe, an
            // input check that allows input only once this candidate is published and current with
            // every enable flag set, an activity check that holds while preparing or current, and
            // a hook that registers named resources in the candidate's scope.
            val lease = renderer.prepare(
                UiContentPreparation(
                    surface,
                    UiBudget(0f, 0f, plan.width, targetHeight),
                    value.presentationRevision,
                    UiTreeDriveMode.NATIVE,
                    current?.lease?.saveState(),
                    { candidate.preparing },
                    {
                        if (
                            candidate.published && current === candidate && !retired &&
                            !failed && inputEnabled && lifecycleActive && entry?.enabled == true &&
                            canInteract()
                        ) UiInputAdmission.ALLOWED else UiInputAdmission.WITHHELD
                    },
                    { !retired && !failed && contentActive() &&
                        (candidate.preparing || current === candidate) },
                    { name: String, resource: AutoCloseable ->
                        candidate.scope.own("content-$name", release = resource::close)
                    },
                ),
                value,
                plan,
            )
            candidate.lease = lease
            candidate.scope.own("lease", lease::deactivate, lease::close)
            ensureCurrent()
            // Allows 0.01 of slack. Example: targetHeight 60 accepts a content height up to 60.01.
            require(
                abs(lease.contentHeight) <= Float.MAX_VALUE && lease.contentHeight >= 0f &&
                    lease.contentHeight <= targetHeight + 0.01f,
            ) { "item_content_height_mismatch" }
            check(NativePanelTree.isDirectChild(panel, surface)) { "item_content_surface_detached" }
            lease.activate()
            ensureCurrent()
            candidate.preparing = false
            // The old candidate's scope closes while the new surface is still transparent, so the
            // two are never visible together.
            current?.scope?.close()
            ensureCurrent()
            current = candidate
            staging = null
            entry = value
            revision = nextRevision
            measurement = plan
            // Reset so present sends the current state to the new lease even if it matches the
            // last triple.
            visualSignature = null
            present()
            ensureCurrent()
            // The surface becomes visible and the lease is told it is published only after it is
            // current and its state is applied.
            candidate.published = true
            surface.setOpacity(1f)
            lease.published()
            ensureCurrent()
        } catch (error: Throwable) {
            // Any failure, including a failed ensureCurrent, marks the binding failed for good; a
            // candidate left in staging is released by close.
            failed = true
            failure = error
            return UiUpdateStatus.FAILED
        } finally {
            // Cleared on every exit so close is not blocked afterwards.
            candidate.preparing = false
            preparing = false
        }
        return UiUpdateStatus.APPLIED
    }

    override fun close() {
        if (closed) return
        // Retired is set and action dropped before the pending check, so even a refused close
        // stops further actions and makes update return CLOSED.
        retired = true
        action = null
        if (preparing || closing) error("item_content_cleanup_pending")
        closing = true
        try {
            val failures = mutableListOf<Throwable>()
            // distinct keeps a candidate that is both current and staging from being closed twice.
            listOfNotNull(current, staging).distinct().forEach { candidate ->
                runCatching { candidate.scope.close() }
                    .onFailure(failures::add)
            }
            if (::panel.isInitialized) {
                runCatching { NativePanelTree.cancelInputs(panel) }.onFailure(failures::add)
                runCatching { NativePanelTree.unmount(parent, panel) }.onFailure(failures::add)
            }
            // Every teardown step runs; the first failure is thrown with the rest suppressed,
            // leaving closed false so close can run again.
            failures.firstOrNull()?.let { first ->
                failures.drop(1).filter { it !== first }.forEach(first::addSuppressed)
                throw first
            }
            // State is cleared only after every teardown step succeeded.
            current = null
            staging = null
            entry = null
            measurement = null
            failure = null
            closed = true
        } finally {
            closing = false
        }
    }

    fun observePointer(x: Float, y: Float) {
        val bounds = panel.position
        // Both edges are inclusive. Example: x equal to bounds.x plus bounds.width still counts as
        // hovered.
        hovered = x in bounds.x..(bounds.x + bounds.width) &&
            y in bounds.y..(bounds.y + bounds.height)
        present()
    }

    companion object {
        /**
         * Draws a card into the row without creating a binding and returns the buttons it made; by
         * default the plan is measured from the cell size.
         */
        fun render(
            row: FilterRow,
            cell: LayoutRect,
            value: ItemCard,
            plan: ItemCardLayout.Plan = ItemCardLayout.measure(cell.width, value, cell.height, true),
            action: () -> Unit,
        ): List<ButtonAPI> {
            // The image is kept only when non-blank and the sprite lookup returns non-null without
            // throwing.
            val image = value.image
                .takeIf { it.isNotBlank() && runCatching { Global.getSettings().getSprite(it) != null }.getOrDefault(false) }
            if (!plan.compact) {
                // One full-cell button with an empty label carries the tooltip and click; title,
                // summary lines, description and marker descriptions are joined without blanks or
                // duplicates.
                val button = row.renderButton(
                    cell,
                    FilterRow.ButtonSpec(
                        "",
                        value.selected,
                        value.enabled,
                        (listOf(value.title) + value.lines.map(ItemSummaryLine::text)
                            + value.description + value.markers.map(ItemMarker::description))
                            .filter(String::isNotBlank)
                            .distinct()
                            .joinToString("\n"),
                        if (value.textOnly) UiPalette.accent() else value.color,
                        borderless = value.textOnly,
                    ),
                    action,
                )
                // Text-only cards get a one-pixel divider along the cell bottom and a row tooltip
                // without marker descriptions.
                if (value.textOnly) {
                    row.divider(LayoutRect(cell.x, cell.y + cell.height - 1f, cell.width, 1f))
                    NativeControls.tooltip(
                        row.panel,
                        null,
                        (listOf(value.title) + value.lines.map { it.text } + value.description)
                            .filter(String::isNotBlank)
                            .distinct()
                            .joinToString("\n"),
                        LayoutDefinitions.sourceTreeTooltipWidth,
                        TooltipMakerAPI.TooltipLocation.ABOVE,
                    )
                }
                // Plan bounds are relative to the cell and are shifted into row coordinates here.
                fun positioned(bounds: LayoutRect) = bounds.copy(x = bounds.x + cell.x, y = bounds.y + cell.y)
                // Returns false when NativeControls.image gives null, so the caller can fall back
                // to text.
                fun renderImage(bounds: LayoutRect, path: String): Boolean {
                    val holder = row.panel.createUIElement(bounds.width, bounds.height, false)
                    if (NativeControls.image(holder, path, bounds.width, bounds.height, 0f, 0f) == null) {
                        return false
                    }
                    holder.heightSoFar = bounds.height
                    holder.position.setSize(bounds.width, bounds.height)
                    row.panel.addUIElement(holder).inTL(
                        cell.x + bounds.x,
                        cell.y + bounds.y,
                    )
                    return true
                }
                // Cards that are not text-only show "?" in the image slot when no image loads.
                if (!value.textOnly && (image == null || !renderImage(plan.image, image))) {
                    NativeControls.measuredParagraph(
                        row.panel,
                        positioned(plan.image),
                        "?",
                        Typography.font("body"),
                        UiPalette.detailMuted(),
                    )
                }
                plan.text.forEach { line ->
                    val color = when {
                        // A negative summaryIndex marks the title line; other lines take their
                        // colour from the tone of that summary line.
                        line.summaryIndex < 0 -> UiPalette.itemTitle()
                        value.lines[line.summaryIndex].tone == ItemTextTone.MUTED -> UiPalette.detailMuted()
                        else -> UiPalette.detailValue()
                    }
                    NativeControls.measuredParagraph(
                        row.panel,
                        positioned(line.bounds),
                        line.text,
                        line.font,
                        color,
                        line.highlights.map { it.text to it.color },
                    )
                }
                plan.markers.forEach { placement ->
                    val marker = value.markers[placement.index]
                    val markerImage = marker.image
                        .takeIf { it.isNotBlank() && runCatching { Global.getSettings().getSprite(it) != null }.getOrDefault(false) }
                    // A marker with no loadable image shows its text, or "?" when the text is
                    // blank.
                    if (markerImage == null || !renderImage(placement.bounds, markerImage)) {
                        NativeControls.measuredParagraph(
                            row.panel,
                            positioned(placement.bounds),
                            marker.text.ifBlank { "?" },
                            placement.font,
                            marker.color,
                        )
                    }
                }
                return listOf(button)
            }
            // Compact plans turn each piece into its own button, all sharing the card's selected
            // and enabled flags and the same action.
            val buttons = mutableListOf<ButtonAPI>()
            fun add(
                bounds: LayoutRect,
                text: String,
                image: String? = null,
                color: Color = value.color,
                font: String? = null,
                description: String = value.description,
            ) {
                val location = LayoutRect(cell.x + bounds.x, cell.y + bounds.y, bounds.width, bounds.height)
                // The icon is sized to the shorter side so it fits a non-square slot.
                val contentHeight = minOf(bounds.width, bounds.height)
                buttons += row.renderButton(
                    location,
                    FilterRow.ButtonSpec(
                        text,
                        value.selected,
                        value.enabled,
                        listOf(value.title, description).filter(String::isNotBlank).joinToString("\n"),
                        color,
                        iconPath = image,
                        iconSize = contentHeight,
                        fontPath = font,
                    ),
                    action,
                )
            }
            // The image slot shows "?" only when there is no image.
            add(plan.image, if (image == null) "?" else "", image)
            plan.text.forEach { add(it.bounds, it.text, font = it.font) }
            plan.markers.forEach { placement ->
                val marker = value.markers[placement.index]
                val markerImage = marker.image
                    .takeIf { it.isNotBlank() && runCatching { Global.getSettings().getSprite(it) != null }.getOrDefault(false) }
                // The label is "?" only when the marker has neither text nor a loadable image.
                val text = marker.text.ifBlank { if (markerImage == null) "?" else "" }
                add(
                    placement.bounds,
                    text,
                    markerImage,
                    marker.color,
                    placement.font,
                    description = marker.description.ifBlank { marker.text.ifBlank { value.description } },
                )
            }
            return buttons
        }
    }
}
