/*
 * When invoked, captures one snapshot of a native picker frame's layout and logs it as a single
 * diagnostic event. The event holds the bounds of the dialog, inner panel, list and filters, the
 * frame and inner sizes, the column and item counts, and the two-column setting for this panel
 * kind.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.NativePicker
import calvavo.game.ui.GameAccess
import calvavo.game.ui.getChildrenCopy

internal class DumpLayoutAction(
    private val frame: NativePicker.Frame,
    private val panelKind: String
) : () -> Unit {
    override fun invoke() {
        val lifecycle = RFDebugLog.lifecycle(frame.dialog, panelKind)
        // Items are read reflectively, and -1 marks a result that is not a Collection, so it stays
        // distinct from a real empty list of 0.
        val itemCount = (GameAccess.invoke(frame.list, "getItems") as? Collection<*>)?.size ?: -1
        // The column lookup is wrapped so that a failed reflective call or a null result logs "?"
        // instead of aborting the dump.
        val columns = PickerDiagnostics.runCatching {
            GameAccess.invoke(frame.list, "getColumns")
        }.getOrNull() ?: "?"
        RFDebugLog.diagnostic("picker", panelKind, lifecycle, "panel", "measure", "success", fields = linkedMapOf(
            "class" to frame.dialog.javaClass.name,
            "dialog" to PickerDiagnostics.bounds(frame.dialog as UIComponentAPI),
            "inner" to PickerDiagnostics.bounds(frame.inner as UIComponentAPI),
            "list" to PickerDiagnostics.bounds(frame.list),
            "filters" to PickerDiagnostics.bounds(frame.filters),
            "frame" to "${frame.width}x${frame.height}",
            "innerSize" to "${frame.innerWidth}x${frame.innerHeight}",
            "columns" to columns,
            "items" to itemCount,
            "innerChildren" to getChildrenCopy(frame.inner).size,
            "twoColumn" to if (panelKind == "weapon") {
                RefitSettings.weaponTwoColumnDisplay
            } else {
                RefitSettings.fighterTwoColumnDisplay
            }
        ))
    }
}
