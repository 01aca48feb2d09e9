/*
 * Flips the hull-mod group-first priority. It computes the inverted flag and asks ItemGroups to
 * persist it. Only when that save succeeds does it update the in-memory presentation and rebuild
 * through notifyChanged. A failed save leaves the state untouched, so the flag keeps its
 * stored value.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle.Highlight

internal data class PriorityToggle(
    private val state: HullModState,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        val enabled = !state.presentation.groupFirst
        val saved = ItemGroups.setPriority(ItemGroupKind.HULLMOD, enabled)
        // Updating state only after a successful save keeps presentation.groupFirst equal to the
        // persisted priority.
        if (saved) {
            state.presentation.groupFirst = enabled
            // The last argument is the flag's previous value: for example, false when priority was
            // just turned on.
            notifyChanged(
                table,
                builder,
                filter,
                visualGroups,
                numberedGroups,
                tags,
                !enabled,
            )
        }
        // Both outcomes are logged. A failure is tagged write_failed, and the metadata records the
        // value that was requested even though it did not take effect.
        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.diagnostic(
                feature = "item_groups",
                panel = "hullmods",
                lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                target = null,
                phase = "priority",
                status = if (saved) "success" else "failure",
                reason = if (saved) null else "write_failed",
                fields = mapOf("enabled" to enabled),
            )
        }
    }
}
