/*
 * Adjusts the game's native item picker dialog through reflection: it keeps the dialog layered
 * above the workspace, re-checks its category buttons, hides and drives the availability
 * checkboxes with ids 3–5, and forces a list's column count. Every call reaches the native UI
 * through the GameAccess invoke and field helpers and the childrenCopy and parent extensions. The
 * only shared state is the weak map of layer orderings that have already been logged, keyed by
 * dialog.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.GameAccess.getFieldsMatching
import calvavo.game.ui.GameAccess.getMethodsMatching
import calvavo.game.ui.GameAccess.invoke
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.parent
import calvavo.search.Availability
import java.util.WeakHashMap

internal object NativePicker {
    /**
     * Weak keys let a dialog's set of logged ordering keys be collected along with the dialog.
     */
    private val layerMaintenanceDumps = WeakHashMap<UIPanelAPI, MutableSet<String>>()

    internal enum class FilterResetResult {
        UNCHANGED,
        CHANGED,
        UNRESOLVED,
    }

    fun maintainPickerLayer(dialog: UIPanelAPI) {
        val parent = dialog.parent
        val before = parent?.childrenCopy
        val workspaceResolved = NativeDialogLayers.tryOrderAboveWorkspace(dialog)
        // With UI diagnostics on, each distinct layer ordering is logged once per dialog.
        if (RefitSettings.dumpUiDiagnostics && parent != null && before != null) {
            val after = parent.childrenCopy
            // An example key is "true|4|6|7": the workspace was resolved and the dialog moved from
            // index 4 to index 6 among 7 siblings. An index is -1 when the dialog is not among the
            // children.
            val key = "$workspaceResolved|${before.indexOfFirst { it === dialog }}|${after.indexOfFirst { it === dialog }}|${after.size}"
            // add returns false for a key already seen, so only new orderings are logged.
            if (layerMaintenanceDumps.getOrPut(dialog) { mutableSetOf() }.add(key)) {
                RFDebugLog.event("picker_layer", "maintenance", linkedMapOf(
                    "workspaceResolved" to workspaceResolved,
                    "ordering" to if (workspaceResolved) "relative" else "native_unchanged",
                    "pickerIndexBefore" to before.indexOfFirst { it === dialog },
                    "pickerIndexAfter" to after.indexOfFirst { it === dialog },
                    "siblingsBefore" to before.take(12).map { it.javaClass.name },
                    "siblingsAfter" to after.take(12).map { it.javaClass.name },
                ))
            }
        }
        (runCatching { dialog.invoke("getInnerPanel") as? UIPanelAPI }.getOrNull())?.let {
            // The inner panel's scope is ordered first. Because runCatching swallows a failing
            // getInnerPanel, the dialog scope below is maintained in every case.
            maintainScopeOrder(dialog, it, "inner")
        }
        maintainScopeOrder(dialog, dialog, "dialog")
    }

    /**
     * Checks every enabled but unchecked native category button back on.
     */
    fun resetNativeFilters(dialog: UIPanelAPI): FilterResetResult {
        // Returns UNRESOLVED if getInnerPanel does not return a panel.
        val inner = dialog.invoke("getInnerPanel") as? UIPanelAPI
            ?: return FilterResetResult.UNRESOLVED
        // The category bar is the first child that exposes a two-argument setChecked.
        val categoryBar = inner.childrenCopy
            .firstOrNull { it.getMethodsMatching("setChecked", 2).isNotEmpty() }
            as? UIPanelAPI ?: return FilterResetResult.UNRESOLVED
        val categories = categoryBar.childrenCopy.filterIsInstance<ButtonAPI>()
        if (categories.isEmpty()) return FilterResetResult.UNRESOLVED
        // Despite the name, this holds the enabled buttons that are unchecked. Buttons that are
        // not enabled are never touched.
        val disabled = categories.filter { it.isEnabled && !it.isChecked }
        disabled.forEach { it.isChecked = true }
        // UNCHANGED means every enabled button was already checked.
        return if (disabled.isEmpty()) {
            FilterResetResult.UNCHANGED
        } else {
            FilterResetResult.CHANGED
        }
    }

    fun hideNativeFilters(filterPanel: UIComponentAPI) {
        // Opacity 0 hides the panel without removing it. Every component from descendants(panel,
        // 6) and each one's direct children are also set to 0.
        filterPanel.opacity = 0f
        (filterPanel as? UIPanelAPI)?.let { panel ->
            descendants(panel, 6).forEach { child ->
                child.opacity = 0f
                child.childrenCopy.forEach { it.opacity = 0f }
            }
        }
    }

    /**
     * Ids 3–5 are the inventory, public market and black market categories.
     */
    fun setAvailability(filterPanel: UIComponentAPI, mode: Availability) {
        // Offsets 0..2 map to ids 3..5. For example, INVENTORY gives true only at offset 0, so
        // only id 3 stays checked. Any mode not listed unchecks all three.
        for (offset in 0..2) {
            val value = when (mode) {
                Availability.ALL -> true
                Availability.INVENTORY -> offset == 0
                Availability.PUBLIC_MARKET -> offset == 1
                Availability.BLACK_MARKET -> offset == 2
                else -> false
            }
            // setChecked runs only when the state differs. A result that is not true counts as
            // unchecked.
            if ((filterPanel.invoke("isChecked", offset + 3) == true) != value) {
                filterPanel.invoke("setChecked", offset + 3, value)
            }
        }
    }

    /**
     * The availability buttons are taken to be the last three distinct buttons found. distinct
     * drops a button that is reached more than once.
     */
    private fun availabilityButtons(filterPanel: UIComponentAPI): List<ButtonAPI> {
        val panel = filterPanel as? UIPanelAPI ?: return emptyList()
        return descendants(panel, 6)
            .flatMap { it.childrenCopy.filterIsInstance<ButtonAPI>() }
            .distinct()
            .takeLast(3)
    }

    fun availabilityEnabled(filterPanel: UIComponentAPI): BooleanArray {
        val candidates = availabilityButtons(filterPanel)
        // A missing button counts as enabled. For example, if only two buttons are found, index 2
        // is true.
        return BooleanArray(3) { candidates.getOrNull(it)?.isEnabled ?: true }
    }

    fun availabilityMode(filterPanel: UIComponentAPI): Availability {
        val checked = (3..5).map { filterPanel.invoke("isChecked", it) == true }
        // Zero or several checked boxes mean ALL. For example, ids 3 and 5 both checked gives a
        // count of 2, so ALL.
        if (checked.count { it } != 1) return Availability.ALL
        return when (checked.indexOf(true)) {
            0 -> Availability.INVENTORY
            1 -> Availability.PUBLIC_MARKET
            else -> Availability.BLACK_MARKET
        }
    }

    fun setListColumns(list: UIComponentAPI, columns: Int) {
        // The cast throws if getColumns does not return an Int.
        if (list.invoke("getColumns") as Int == columns) return
        val fields = list.getFieldsMatching(
            type = Int::class.javaPrimitiveType,
            includeSuper = true,
        ).filterNot { it.isStatic }
        // Each non-static int field, including inherited ones, is probed: columns is written to it
        // and getColumns is read back. The first field that changes the reported count is kept. On
        // a mismatch, continue still runs finally, which restores the old value, and a throwing
        // set is restored the same way.
        for (field in fields) {
            val previous = field.get(list)
            var accepted = false
            try {
                field.set(list, columns)
                accepted = list.invoke("getColumns") == columns
                if (!accepted) continue
            } finally {
                // Restore the field when it did not turn out to be the column count.
                if (!accepted) field.set(list, previous)
            }
            return
        }
        // Reached only when no probed field changed getColumns; throws IllegalStateException.
        error("The native list's column field was not found")
    }

    fun frame(dialog: UIPanelAPI): Frame? = discoverFrame(dialog).frame
}
