/*
 * Rebuilds the visible part of a weapon grid whenever scrolling changes which item indices are in
 * view. It works out a scroll offset, asks CatalogLayout for the visible index range, and stops
 * early if that range was already drawn. Otherwise it builds a new FilterRow panel inside an
 * invisible staging panel and detaches the old item panel. It fills each cell with a native
 * catalog card, reused by index or newly created, or with fallback sprite and label buttons. It
 * then moves the panel into itemHost. The Ref holders and retainedCards carry state from one call
 * to the next.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.util.Locale
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class RefreshWindowAction(
    private val context: UiContentPreparation,
    private val entries: List<WeaponSpecAPI>,
    private val columns: Int,
    private val metrics: ResponsiveMetrics,
    private val positioned: Ref.BooleanRef,
    private val itemHost: CustomPanelAPI,
    private val list: CustomPanelAPI,
    private val listHeight: Float,
    private val scroll: NativeControls.ScrollContent,
    private val browser: TargetTestWeaponBrowser,
    private val currentRange: Ref.ObjectRef<IntRange?>,
    private val root: CustomPanelAPI,
    private val mountedItems: Ref.ObjectRef<CustomPanelAPI?>,
    private val mountedControls: Ref.ObjectRef<FilterRow?>,
    private val retainedCards: LinkedHashMap<Int, ButtonAPI>,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val grid: CatalogLayout.UniformGrid,
) : () -> Unit {

    override fun invoke() {
        // Returns before any panel work while the content is inactive.
        if (!context.isContentActive()) return
        val itemHeight = CatalogLayout.itemHeight(metrics.rowHeight)
        // Rows are separated by half the content gap, and fallback cells below use the same
        // half-gap.
        val verticalGap = metrics.contentGap / 2f
        // Once positioned, the offset comes from itemHost's place relative to the list. The
        // previous offset prefers the live scroller's yOffset and uses browser.resultOffset when
        // there is no scroller. Before positioning, the stored browser offset is used directly.
        val scrollOffset = if (positioned.element) {
            CatalogLayout.contentOffset(
                hostY = itemHost.position.y,
                hostHeight = itemHost.position.height,
                listY = list.position.y,
                listHeight = listHeight,
                previousOffset = scroll.scroller?.yOffset ?: browser.resultOffset,
            )
        } else {
            browser.resultOffset
        }
        val range = CatalogLayout.visibleRange(
            itemCount = entries.size,
            columns = columns,
            itemHeight = itemHeight,
            verticalGap = verticalGap,
            scrollOffset = scrollOffset,
            viewportHeight = listHeight,
        )
        // A null holder never equals a range, so the first call always builds. In Kotlin any two
        // empty IntRanges are equal, so an empty result is drawn only once.
        if (range == currentRange.element) return
        // The staging panel has the content width and host height and opacity 0, so cards built in
        // it stay hidden until they are moved into itemHost.
        val staging = Global.getSettings().createCustom(
            scroll.contentWidth,
            itemHost.position.height,
            null,
        )
        staging.opacity = 0f
        context.surface.addComponent(staging).inTL(0f, 0f)
        // Shared with ControlsRefreshAction. It stays false until the new panel is in itemHost and
        // the window is confirmed still open.
        val installed = Ref.BooleanRef()
        val stagingControls = FilterRow(
            parent = staging,
            width = scroll.contentWidth,
            height = itemHost.position.height,
            picker = root,
            false,
            requestRefresh = ControlsRefreshAction(installed, context, browser, root, candidate),
            canInteract = ControlsContentAction(context),
        )
        var nativeItems = 0
        var reusedItems = 0
        var nativeFailure: String? = null
        val oldItems = mountedItems.element
        // The old panel is hidden and removed before the new one is filled. If it is still under
        // itemHost afterwards, the call throws rather than leave two item panels mounted.
        oldItems?.let {
            it.opacity = 0f
            itemHost.removeComponent(it)
            if (NativePanelTree.isMountedUnder(itemHost, it)) {
                throw IllegalStateException("catalog_items_detach_failed")
            }
        }
        // Only cards for indices in this range are carried forward. Cards for indices that
        // scrolled out are dropped when retainedCards is replaced.
        val nextRetained = LinkedHashMap<Int, ButtonAPI>()
        if (range.isEmpty()) {
            val empty = stagingControls.panel.createUIElement(
                scroll.contentWidth,
                metrics.rowHeight,
                false,
            )
            NativeControls.paragraph(empty, I18n.text("targetTest.catalog.noMatches"))
            stagingControls.panel.addUIElement(empty).inTL(0f, 0f)
        }
        range.forEach { index ->
            val spec = entries[index]
            val cell = grid.cell(index)
            // A cached card is wrapped as a success. Otherwise create returns a Result, and a
            // failure sends the cell to the fallback buttons.
            val retained = retainedCards[index]
            val created = retained?.let { Result.success(it) }
                ?: NativeWeaponCatalogItem.create(spec, cell.width, cell.height)
            val native = created.getOrNull()
            if (native != null) {
                if (retained != null) {
                    // A reused card must leave the old panel before being placed in the new one.
                    // If it is still attached, the call throws.
                    oldItems?.removeComponent(native)
                    if (oldItems != null && NativePanelTree.isMountedUnder(oldItems, native)) {
                        throw IllegalStateException("catalog_card_detach_failed")
                    }
                    reusedItems += 1
                }
                stagingControls.nativeButton(
                    native,
                    cell,
                    action = ItemSelectAction(browser, spec),
                )
                nextRetained[index] = native
                nativeItems += 1
            } else {
                // Only the first failure's text is kept for the report.
                nativeFailure = nativeFailure ?: created.exceptionOrNull()?.toString()
                // itemLayout splits the cell: element 0 holds an unlabeled sprite button that runs
                // the render action, and element 1 holds the name button that selects the weapon.
                val itemLayout = CatalogLayout.itemLayout(
                    cell,
                    metrics.rowHeight,
                    metrics.contentGap / 2f,
                )
                stagingControls.renderButton(
                    itemLayout[0],
                    FilterRow.ButtonSpec(
                        text = "",
                        tooltip = spec.weaponName,
                        iconPath = spec.turretSpriteName,
                        iconSize = metrics.rowHeight,
                    ),
                    onClick = ItemRenderAction(browser, spec),
                )
                stagingControls.renderButton(
                    itemLayout[1],
                    FilterRow.ButtonSpec(
                        text = spec.weaponName,
                        tooltip = "${spec.weaponName} · ${spec.weaponId}\n${I18n.text("targetTest.theory.rawDps")}: " +
                            (runCatching {
                                // DPS is shown with one decimal in Locale.ROOT, e.g. 123.456
                                // becomes "123.5". If measuring throws or returns null DPS, a dash
                                // is shown instead.
                                TargetTestTheory.measure(spec).dps?.let { String.format(Locale.ROOT, "%.1f", it) }
                            }.getOrNull() ?: "—"),
                    ),
                    onClick = LabelSelectAction(browser, spec),
                )
            }
        }
        // The built panel moves from staging into itemHost at the top left, and then the empty
        // staging panel is unmounted from the surface.
        staging.removeComponent(stagingControls.panel)
        itemHost.addComponent(stagingControls.panel).inTL(0f, 0f)
        NativePanelTree.unmount(context.surface, staging)
        // This check runs after the swap. On a retired window or closed browser it throws before
        // any shared holder is updated, so the old range and cards stay recorded.
        if (!context.isContentActive() || browser.closed) {
            throw IllegalStateException("weapon_catalog_window_retired")
        }
        installed.element = true
        // Inputs on the old panel are cancelled only after the new panel has taken its place.
        oldItems?.let(NativePanelTree::cancelInputs)
        mountedItems.element = stagingControls.panel
        stagingControls.setEnabled(context.acceptsInput())
        mountedControls.element = stagingControls
        // The map is shared, so it is refilled in place rather than reassigned.
        retainedCards.clear()
        retainedCards.putAll(nextRetained)
        currentRange.element = range
        // Reports counts for this pass. For example, range 0..11 with 10 native cards, 4 of them
        // reused, gives fallback 2 and created 6.
        browser.observe(
            "catalog-native-items",
            mapOf(
                "side" to browser.side.name,
                "native" to nativeItems,
                "fallback" to range.count() - nativeItems,
                "failure" to nativeFailure,
                "total" to entries.size,
                "first" to range.first,
                "last" to range.last,
                "virtualized" to true,
                "reused" to reusedItems,
                "created" to nativeItems - reusedItems,
            ),
        )
    }
}
