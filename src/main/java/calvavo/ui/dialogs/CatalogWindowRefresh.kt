/*
 * Rebuilds the visible slice of the catalog grid as a new FilterRow and swaps it in for the
 * previously mounted one. Cards are built on a staging panel, then moved into the host while the
 * old panel is removed and its inputs cancelled. The shared mounted, activeCards and range
 * references record the live panel, row and window. Native weapon buttons are kept in retained by
 * entry index so later refreshes reuse them.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.dialogs.CatalogEntry
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.game.ui.NativeWingCatalogItem
import calvavo.localization.I18n
import calvavo.ui.controls.CatalogSpecItem
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.CatalogItemLayout
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class CatalogWindowRefresh(private val scroll: NativeControls.ScrollContent, private val host: CustomPanelAPI, private val context: UiContentPreparation, private val next: CustomPanelAPI, private val visible: IntRange, private val metrics: ResponsiveMetrics, private val mounted: Ref.ObjectRef<CustomPanelAPI?>, private val activeCards: Ref.ObjectRef<FilterRow?>, private val range: Ref.ObjectRef<IntRange?>, private val browser: CatalogBrowser, private val retained: LinkedHashMap<Int, ButtonAPI>, private val entries: List<CatalogEntry>, private val grid: CatalogLayout.UniformGrid, private val values: Map<String, String>, private val valueHeight: Float, private val cardGap: Float, private val nativeValueExtra: Float, private val firstWing: Ref.ObjectRef<Pair<String, NativeWingCatalogItem.Preview>?>): () -> Unit {
    override fun invoke() {
        // Cards are built on a hidden staging panel and moved into the host once complete.
        val staging = Global.getSettings().createCustom(scroll.contentWidth, host.position.height, null).also { it.opacity = 0f }
        context.surface.addComponent(staging).inTL(0f, 0f)
        // installed stays false until the swap finishes, so CardsActiveCheck keeps the new row
        // from enabling while it is built.
        val installed = Ref.BooleanRef()
        val cards = FilterRow(
            staging,
            scroll.contentWidth,
            host.position.height,
            next,
            false,
            canInteract = CardsActiveCheck(installed, context, browser, next),
            contentActive = ContentActiveCheck(context),
        )
        val nextRetained = linkedMapOf<Int, ButtonAPI>()
        // An empty window shows one "no matches" paragraph, one row high, instead of cards.
        if (visible.isEmpty()) {
            val empty = cards.panel.createUIElement(scroll.contentWidth, metrics.rowHeight, false)
            NativeControls.paragraph(empty, I18n.text("catalog.noMatches"))
            cards.panel.addUIElement(empty).inTL(0f, 0f)
        }
        visible.forEach { entryIndex ->
            val entry = entries[entryIndex]
            val slot = grid.cell(entryIndex)
            // Hull, hullmod and blueprint entries are drawn wholly by CatalogSpecItem; values must
            // hold their id, since getValue throws on a missing key.
            if (entry.nativeHull != null || entry.nativeHullmod != null || entry.blueprintCategory != null) {
                CatalogSpecItem.render(cards, entry, values.getValue(entry.id), slot, valueHeight, cardGap) { browser.select(entry) }
                return@forEach
            }
            // A positive nativeValueExtra splits the slot into a content cell and a value strip;
            // otherwise the whole slot is the cell.
            val nativePlan = if (nativeValueExtra > 0f) CatalogItemLayout.nativeWithValue(slot, valueHeight, cardGap) else null
            val cell = nativePlan?.content ?: slot
            nativePlan?.let { CatalogSpecItem.renderValue(cards, entry, values.getValue(entry.id), it.value) }
            entry.nativeWing?.let { wing ->
            val preview = firstWing.element
                ?.takeIf { it.first == entry.id }
                ?.second
                ?: NativeWingCatalogItem.create(wing, slot.width)
            firstWing.element = null
            // The preview must fit the cell, which is smaller than the slot when a value strip is
            // present.
            require(preview.height <= cell.height) { "native_wing_item_budget_unavailable:${entry.id}" }
            cards.renderButton(cell, FilterRow.ButtonSpec("", tooltip = entry.tooltip)) { browser.select(entry) }
            cards.panel.addComponent(preview.panel).inTL(cell.x, cell.y)
            return@forEach
            }
            // A button retained for this index wins; a failed weapon item creation falls through
            // to the generic layout.
            val button = retained[entryIndex] ?: entry.nativeWeapon?.let {
                NativeWeaponCatalogItem.create(it, cell.width, cell.height).getOrNull()
            }
            if (button != null) {
                // The button is detached from the old panel before joining the new row.
                mounted.element?.removeComponent(button)
                cards.nativeButton(button, cell) { browser.select(entry) }
                nextRetained[entryIndex] = button
                return@forEach
            }
            // Generic entries get an icon button and a labelled button; a blank icon becomes null.
            val log = CatalogLayout.itemLayout(cell, metrics.rowHeight, metrics.contentGap / 2f)
            val icon = entry.icon.ifBlank { null }
            cards.renderButton(log[0], FilterRow.ButtonSpec("", tooltip = entry.tooltip, iconPath = icon, iconSize = metrics.rowHeight, selected = true)) { browser.select(entry) }
            cards.renderButton(log[1], FilterRow.ButtonSpec(entry.label, tooltip = entry.tooltip)) { browser.select(entry) }
        }
        staging.removeComponent(cards.panel)
        mounted.element?.let {
            host.removeComponent(it)
            NativePanelTree.cancelInputs(it)
        }
        cards.setEnabled(context.acceptsInput())
        host.addComponent(cards.panel).inTL(0f, 0f)
        mounted.element = cards.panel
        activeCards.element = cards
        range.element = visible
        NativePanelTree.unmount(context.surface, staging)
        val context = context.isContentActive() && !browser.closed
        // If content went inactive or the browser closed during the rebuild, this throws before
        // installed is set.
        check(context) { "catalog_window_retired" }
        installed.element = true
        // Only buttons used in this window are kept, so indices that scrolled out are dropped.
        retained.clear()
        retained.putAll(nextRetained)
    }
}
