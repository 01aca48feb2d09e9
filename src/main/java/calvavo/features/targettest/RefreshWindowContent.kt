/*
 * Rebuilds the rows for one visible index range of the filtered target catalog and swaps them into
 * the scroll host. A cell becomes a disabled button when its entry is not allowed. Otherwise it
 * tries a native weapon or wing item, then a ship item, then an icon-and-name button pair, using
 * each later path only when the earlier one did not succeed. The finished row panel replaces the
 * previously mounted one. The shared refs then record the mounted panel, its controls and the
 * range shown, for the next refresh to use.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

private class RefreshWindowContent(
    private val scroll: NativeControls.ScrollContent,
    private val host: CustomPanelAPI,
    private val context: UiContentPreparation,
    private val root: CustomPanelAPI,
    private val range: IntRange,
    private val mounted: Ref.ObjectRef<CustomPanelAPI?>,
    private val browser: TargetTestTargetBrowser,
    private val mountedControls: Ref.ObjectRef<FilterRow?>,
    private val visible: Ref.ObjectRef<IntRange?>,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val filtered: List<TargetTestTargetCatalog.Entry>,
    private val grid: CatalogLayout.UniformGrid,
    private val metrics: ResponsiveMetrics,
) : () -> Unit {
    override fun invoke() {
        // The rows are built on an invisible staging panel before being moved into the host.
        val staging = Global.getSettings().createCustom(
            scroll.contentWidth,
            host.position.height,
            null,
        ).apply { opacity = 0f }
        // The staging panel sits at the surface origin only while rows are laid out, and is
        // unmounted again once the rows have moved to the host.
        context.surface.addComponent(staging).inTL(0f, 0f)
        // Stays false until the rows are installed, so the controls' isActive check rejects input
        // on a half-built or abandoned row panel.
        var installed = false
        val controls = FilterRow(
            staging,
            scroll.contentWidth,
            host.position.height,
            root,
            refreshPickerOnAction = false,
            canInteract = { installed && context.acceptsInput() && TargetTestTargetBrowser.active(browser, root, candidate) },
            contentActive = { context.isContentActive() },
        )
        // The same index selects the entry in filtered and its cell in the grid, so each entry
        // lands in its own grid position.
        for (index in range) {
            val entry = filtered[index]
            val cell = grid.cell(index)
            // Disallowed entries get an inert button whose tooltip lists the check's reasons, and
            // they skip every other rendering path.
            if (!entry.check.allowed) {
                controls.renderButton(
                    cell,
                    FilterRow.ButtonSpec(entry.profile.displayName(), enabled = false, tooltip = entry.check.displayReasons()),
                    {},
                )
                continue
            }
            // Only weapon and fighter wing specs have a native item; any other spec yields null
            // and falls through to the ship or generic rendering.
            val native = when (val nativeSpec = entry.spec) {
                is WeaponSpecAPI -> NativeWeaponCatalogItem.create(nativeSpec, cell.width, cell.height)
                is FighterWingSpecAPI -> NativeWeaponCatalogItem.create(nativeSpec, cell.width, cell.height, browser.inputSurface)
                else -> null
            }
            native?.getOrNull()?.let { controls.nativeButton(it, cell) { browser.select(entry) } }
            // A failed native creation is treated like null and falls through, so the entry still
            // gets a ship or generic rendering.
            if (native?.isSuccess == true) continue
            if (entry.profile.shipTarget) {
                // Rendering is timed under the catalog ship-item operation, and any exception is
                // caught so one failing ship item does not abort the whole window.
                val rendered = runCatching {
                    UiPerformance.measure(
                        browser,
                        "catalog",
                        UiPerformance.Operation.TARGET_SHIP_ITEM,
                    ) { TargetTestShipItem.render(controls, entry.profile, cell, browser) { browser.select(entry) } }
                }
                if (rendered.isSuccess) continue
                // Records which profile fell back and the exception's class name before the
                // generic icon and name buttons are drawn.
                browser.observe("catalog-item-fallback", mapOf("profile" to entry.profile.name, "reason" to rendered.exceptionOrNull()?.javaClass?.simpleName))
            }
            // Splits the cell into slots using the content gap. Slot 0 gets an icon at 80% of the
            // cell height (a 40-high cell gives a 32 icon), and slot 1 gets the name with a maker
            // tooltip.
            val slots = CatalogLayout.itemLayout(cell, cell.height, metrics.contentGap)
            controls.renderButton(slots[0], FilterRow.ButtonSpec("", iconPath = entry.icon, iconSize = cell.height * .8f, iconOnly = true)) { browser.select(entry) }
            controls.renderButton(slots[1], FilterRow.ButtonSpec(entry.profile.displayName(), tooltip = entry.profile.displayName() + " · " + entry.maker)) { browser.select(entry) }
        }
        // Detaches the built row panel from staging so it can be added to the host.
        staging.removeComponent(controls.panel)
        // The old panel is detached and its pending inputs are cancelled before the new one is
        // added, so the host holds one row panel at a time.
        mounted.element?.let { previous ->
            host.removeComponent(previous)
            NativePanelTree.cancelInputs(previous)
        }
        host.addComponent(controls.panel).inTL(0f, 0f)
        NativePanelTree.unmount(context.surface, staging)
        // If the content went inactive or the browser closed during the build, this throws before
        // installed is set, so the new controls never accept input.
        if (!context.isContentActive() || browser.closed) error("target_catalog_window_retired")
        installed = true
        // Enabling follows current input acceptance, and the refs then record the panel, controls
        // and range for the next refresh.
        controls.setEnabled(context.acceptsInput())
        mounted.element = controls.panel
        mountedControls.element = controls
        visible.element = range
    }
}
