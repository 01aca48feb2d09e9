/*
 * Provides the weapon picker's sort control: a header row with a direction toggle and a label that
 * opens or closes a popup list of the available sort modes. All sort state lives in the shared
 * WeaponState; buttons only change it, and `syncMenu`, run after each header advance, mounts or
 * unmounts the popup so that it matches `sortDropdownOpen`. `select` saves a changed choice
 * through WeaponSortPreferences before applying it, then requests a results update. The
 * `preparing` and `cleanupRequested` flags make a close that arrives while `openMenu` is still
 * building throw and be deferred, and `failed` shuts the control down after a menu error.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePopupPresentation
import calvavo.localization.I18n
import calvavo.persistence.WeaponSortPreferences
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.SortControlLayout

internal class WeaponSortControl(
    private val parent: UIPanelAPI,
    private val width: Float,
    private val height: Float,
    private val pickerPanel: UIPanelAPI,
    private val filterData: WeaponState,
    private val popupHost: UIPanelAPI,
    canInteract: () -> Boolean,
    contentActive: () -> Boolean = canInteract,
    private val gap: Float,
    private val preparation: UiContentPreparation? = null,
    private val requestResultsUpdate: () -> Unit = {
        PickerIntegration.requestResultsUpdate(pickerPanel, filterData)
    },
) {
    // Read once at construction and used for the row list, while `select` checks the policy again,
    // so a click on a mode the current policy no longer offers does nothing.
    private val available = WeaponSortPolicy.current()
    // True only for the duration of `openMenu`; `closeMenu` refuses to run while it is set.
    private var preparing = false
    private var cleanupRequested = false
    // Set by `syncMenu` on any error; it makes the header unqualified and stops all later syncing.
    private var failed = false
    private var presentation: NativePopupPresentation? = null
    val header: FilterRow = FilterRow(
        parent, width, height, pickerPanel, false,
        canInteract = { !failed && canInteract() },
        contentActive = contentActive
    )
    val panel: CustomPanelAPI get() = header.panel
    var menu: FilterRow? = null
        private set

    // Read on every call, so the button lambdas always reflect the latest WeaponState rather than
    // a captured value.
    private fun effective() = filterData.sortMode
    init {
        filterData.applyDisplayOptions(available, RefitSettings.showWeaponAmmoRecoveryFilter)
        header.retainResource("weapon-sort-menu", ::closeMenu)
        // The header owns the popup through this lease, which contributes no height and forwards
        // enable and activation changes to the menu only while one exists.
        header.ownContent(object : UiContentLease {
            override val contentHeight: Float = 0f
            override fun setEnabled(value: Boolean) = menu?.setEnabled(value) ?: Unit
            override fun deactivate() = menu?.deactivate() ?: Unit
            override fun reactivate() = menu?.reactivate() ?: Unit
        })
        header.afterAdvance = { syncMenu() }
        // Clicking the direction cell reverses the current direction but keeps the mode and leaves
        // the menu open; it is disabled while the mode is NONE.
        val headerCells = SortControlLayout.measure(width, height, prefixWidth = height)
        header.renderButton(headerCells.direction,
            FilterRow.ButtonSpec(
                "",
                enabledState = { effective() != WeaponSortMode.NONE },
                tooltipState = { filterData.sortDirection.help },
                commandKey = { effective() to filterData.sortDirection },
                arrowState = { arrow(filterData.sortDirection) }
            )) { select(effective(), filterData.sortDirection.reversed(), closeMenu = false) }
        // The label only flips `sortDropdownOpen`; mounting or unmounting happens in `syncMenu` on
        // the next advance.
        header.renderButton(headerCells.label,
            FilterRow.ButtonSpec(
                I18n.text("sort.header", "mode" to effective().displayName),
                tooltip = if (WeaponSortMode.VALUE_BORDERS in available) I18n.text("valueBorders.sortHelp") else "",
                selectedState = { effective() != WeaponSortMode.NONE },
                textState = { I18n.text("sort.header", "mode" to effective().displayName) }
            )) { filterData.sortDropdownOpen = !filterData.sortDropdownOpen }
        // The open flag can already be set when the control is built, so the popup is restored
        // right away instead of waiting for an advance.
        if (filterData.sortDropdownOpen) openMenu()
    }

    private fun arrow(direction: WeaponSortDirection) = if (direction == WeaponSortDirection.ASCENDING)
        FilterRow.Arrow.UP
    else
        FilterRow.Arrow.DOWN

    // For example, if the state holds FLUX_PER_SHOT descending and this receives FLUX_PER_SHOT
    // ascending, `changed` is true and the save runs; if the save returns false, nothing is
    // applied, the menu stays as it is and no update is requested. NONE is applied without saving,
    // and an unchanged choice skips the save but can still close the menu.
    private fun select(mode: WeaponSortMode, direction: WeaponSortDirection, closeMenu: Boolean) {
        if (mode !in WeaponSortPolicy.current()) return
        val changed = filterData.sortMode != mode || filterData.sortDirection != direction
        val saved = !changed ||
            mode == WeaponSortMode.NONE ||
            WeaponSortPreferences.save(mode.name, direction.name)
        if (!saved) {
            if (RefitSettings.dumpUiDiagnostics)
                RFDebugLog.diagnostic(
                    "weapon_sort",
                    "weapon",
                    null,
                    null,
                    "save",
                    "failure",
                    "write_failed",
                    mapOf("mode" to mode.name, "direction" to direction.name)
                )
            return
        }
        if (changed) {
            filterData.sortMode = mode
            filterData.sortDirection = direction
        }
        if (closeMenu) filterData.sortDropdownOpen = false
        if (changed && RefitSettings.dumpUiDiagnostics)
            RFDebugLog.event(
                "weapon_sort",
                "changed",
                mapOf("mode" to mode.name, "direction" to direction.name, "menuOpen" to filterData.sortDropdownOpen)
            )
        if (changed) requestResultsUpdate()
    }

    // A menu whose panel is no longer a direct child of `popupHost` counts as inactive, so its
    // buttons stop taking part once it has been unmounted.
    private fun menuActive(): Boolean =
        !preparing && !failed && header.treeContentActive() &&
            menu?.panel
                ?.let { NativePanelTree.isDirectChild(popupHost, it) } == true

    private fun menuQualified(): Boolean =
        menuActive() && filterData.sortDropdownOpen && header.treeQualified()

    // While the header's tree is not active, building is allowed only when the preparation targets
    // this control's own parent surface.
    private fun canPrepareMenu(): Boolean =
        !header.isRetired() && !cleanupRequested &&
            (header.treeContentActive() || preparation?.let {
                parent === it.surface && it.isPreparationFor(it.surface, it.budget)
            } == true)

    // Called directly and as the header's retained-resource cleanup; during preparation it records
    // the request and throws instead of tearing down a half-built menu.
    private fun closeMenu() {
        if (preparing) { cleanupRequested = true; throw IllegalStateException("weapon_sort_menu_preparation_pending") }
        presentation = null
        val current = menu ?: return
        current.panel.opacity = 0f
        // Unmounting sits in `finally`, so the panel leaves `popupHost` even if cancelling its
        // input throws.
        try { current.cancelInput() } finally { NativePanelTree.unmount(popupHost, current.panel) }
        menu = null
        cleanupRequested = false
    }

    fun updatePlacement() { presentation?.updatePlacementAndOrder() }

    // Skipped while the header is unqualified, so open-flag changes made meanwhile are applied on
    // the first qualified advance.
    private fun syncMenu() {
        if (failed || !header.treeQualified()) return
        try {
            if (filterData.sortDropdownOpen && menu == null) openMenu()
            else if (!filterData.sortDropdownOpen && menu != null) closeMenu()
            updatePlacement()
        } catch (error: Exception) {
            failed = true
            menu?.pauseInput()
            if (RefitSettings.dumpUiDiagnostics)
                RFDebugLog.diagnostic(
                    "weapon_sort",
                    "weapon",
                    RFDebugLog.lifecycle(panel, "weapon-sort"),
                    null,
                    "menu",
                    "failed",
                    "native_menu_failed",
                    mapOf("errorType" to error.javaClass.name, "retryBoundary" to "CLOSE")
                )
            throw error
        }
    }

    private fun openMenu() {
        preparing = true
        try {
        // One row per available sort mode: a direction arrow cell and a label cell.
        val modes = available
        // Rows are zipped with the modes, so any surplus on either side is dropped.
        val plan = SortControlLayout.menu(width, height, modes.size, height)
        val menuW = plan.bounds.width
        val menuH = plan.bounds.height
        val built = FilterRow(
            popupHost, menuW, menuH, pickerPanel, false,
            canInteract = ::menuQualified,
            attachToParent = false,
            contentActive = ::menuActive
        )
        // Assigned before the checks, so a later `closeMenu` can still find and unmount a menu
        // whose build threw part way.
        menu = built
        if (!canPrepareMenu()) throw IllegalStateException("weapon_sort_menu_retired")
        built.layerPriority = 30
        built.opaque = true
        built.dismiss = { filterData.sortDropdownOpen = false }
        popupHost.addComponent(built.panel)
        // Checked again after mounting because the header can retire or the mount can be refused
        // while the panel is being added.
        if (!canPrepareMenu() || !NativePanelTree.isDirectChild(popupHost, built.panel))
            throw IllegalStateException("weapon_sort_menu_mount_refused")
        // In each row, the arrow cell selects that mode with its own stored direction reversed and
        // keeps the menu open, while the label cell selects it with its stored direction and
        // closes the menu.
        plan.rows.zip(modes).forEach { (row, mode) ->
            val directional = mode != WeaponSortMode.NONE
            built.renderButton(row.direction,
                FilterRow.ButtonSpec(
                    "",
                    enabled = directional,
                    tooltipState = { filterData.sortDirectionFor(mode).help },
                    commandKey = { filterData.sortDirectionFor(mode) },
                    arrowState = if (directional) ({ arrow(filterData.sortDirectionFor(mode)) }) else null
                )) { select(mode, filterData.sortDirectionFor(mode).reversed(), closeMenu = false) }
            built.renderButton(row.label,
                FilterRow.ButtonSpec(
                    mode.displayName,
                    mode == effective(),
                    tooltip = when (mode) {
                        WeaponSortMode.FLUX_PER_SHOT -> I18n.text("sort.fluxPerShotHelp")
                        WeaponSortMode.FLUX_PER_DAMAGE -> I18n.text("sort.fluxPerDamageHelp")
                        WeaponSortMode.FLUX_PER_SECOND -> I18n.text("sort.fluxPerSecondHelp")
                        else -> ""
                    },
                    selectedState = { mode == effective() }
                )) { select(mode, filterData.sortDirectionFor(mode), closeMenu = true) }
        }
        if (!canPrepareMenu()) throw IllegalStateException("weapon_sort_menu_retired")
        // The presentation is created only after the final check, so `updatePlacement` does
        // nothing until the menu has been fully built.
        presentation = NativePopupPresentation(header.panel, built.panel, popupHost, gap)
        built.afterAdvance = { updatePlacement() }

        PickerDiagnostics.dumpDropdown("sort", built.panel, modes.map { it.displayName })
        } finally {
            preparing = false
            // If a close was requested during the build, the header's input is cancelled once
            // `preparing` has been cleared.
            if (cleanupRequested) header.cancelInput()
        }
    }

}
