/*
 * Locates the native list and filter panels inside a picker dialog's inner panel and returns them
 * as a frame. It refuses or retires state that would conflict with the dialog's page session.
 * Discovery checks the session first, then classifies the inner panel's children. It records the
 * accepted list and that list's first measured width in weak maps keyed by dialog, so the entries
 * drop out with the dialog. A private helper reconciles surface-part layer order under a host and,
 * when UI diagnostics are on, logs each distinct outcome once per dialog.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiTreeState
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getParent
import calvavo.game.ui.getWidth
import calvavo.ui.input.UiSurfacePart
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object NativePicker {
    /** Remembers, per dialog, the native list that was last laid out. */
    internal val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    /**
     * Holds the list width measured the first time a frame is found for a dialog. Later
     * discoveries never overwrite it, so it keeps the native width even if the list is resized
     * afterwards.
     */
    private val nativeListWidths = WeakHashMap<UIPanelAPI, Float>()
    /**
     * Per-dialog set of diagnostic strings already logged, used to suppress repeat layer-order
     * events.
     */
    private val partPromotionDumps = WeakHashMap<UIPanelAPI, MutableSet<String>>()

    fun discoverFrame(dialog: UIPanelAPI): DiscoveryResult {
        // An unresolved cleanup failure on the session stops discovery with an exception instead
        // of a result.
        PickerIntegration.session(dialog).cleanupFailure?.let { throw IllegalStateException("picker_cleanup_unresolved") }
        // A failing reflective call and a non-panel return value both end in the
        // inner_panel_not_found result.
        val inner = runCatching {
            GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI
        }.getOrNull() ?: return DiscoveryResult(reason = "inner_panel_not_found")
        val innerChildren = inner.getChildrenCopy()
        val classification = NativePickerStructure.classify(innerChildren)
        val list = classification.list ?: return DiscoveryResult(
            reason = classification.reason,
            listCandidateCount = classification.listCandidateCount,
            filterCandidateCount = classification.filterCandidateCount,
        )
        // Surface parts can sit under the inner panel or directly under the dialog, so both child
        // lists are scanned.
        val existingSurfaceParts = innerChildren.filter {
            it is CustomPanelAPI && it.plugin is UiSurfacePart
        } + dialog.getChildrenCopy().filter {
            it is CustomPanelAPI && it.plugin is UiSurfacePart
        }
        // The frame counts as already attached only when parts exist and the remembered list is
        // the same instance. A new list instance falls through to discovery again.
        if (existingSurfaceParts.isNotEmpty() && laidOutList[dialog]?.get() === list) {
            return DiscoveryResult(
                reason = "already_attached",
                listCandidateCount = classification.listCandidateCount,
                filterCandidateCount = classification.filterCandidateCount,
            )
        }
        val filters = classification.filters ?: return DiscoveryResult(
            reason = classification.reason,
            listCandidateCount = classification.listCandidateCount,
            filterCandidateCount = classification.filterCandidateCount,
        )
        val owner = PickerIntegration.session(dialog)
        val page = owner.page
        // With a page present, every readiness check must pass or discovery throws. Without a
        // page, leftover parts or pending cleanups are first retired from both the inner panel and
        // the dialog, and any errors abort.
        if (page != null) {
            val readyPage = owner.open &&
                owner.writeAuthorized &&
                owner.attached &&
                page.tree?.state() == UiTreeState.ACTIVE &&
                page.host === dialog &&
                NativePanelTree.isDirectChild(dialog, page.carrier.panel as UIComponentAPI)
            if (!readyPage) throw IllegalStateException("picker_page_owner_unavailable")
        } else if (existingSurfaceParts.isNotEmpty() || owner.cleanup.pendingCount > 0) {
            val errors = PickerIntegration.retireUiSurfaceParts(dialog, listOf(inner, dialog))
            if (errors.isNotEmpty()) {
                throw IllegalStateException("picker_cleanup_unresolved:${errors.joinToString("|")}")
            }
        }
        laidOutList[dialog] = WeakReference(list)
        // Only the first width per dialog is stored.
        if (!nativeListWidths.containsKey(dialog)) {
            nativeListWidths[dialog] = list.getWidth()
        }
        // Both counts are 1 because classification has yielded exactly one list and one filter
        // set.
        return DiscoveryResult(
            frame = Frame(dialog, inner, list, filters),
            listCandidateCount = 1,
            filterCandidateCount = 1,
        )
    }

    /**
     * Returns 0 when no frame has been discovered for the dialog.
     */
    fun nativeListWidth(dialog: UIPanelAPI): Float = nativeListWidths[dialog] ?: 0f

    private data class CommittedListLayout(
        val itemWidth: Float?,
        val columns: Int,
    )

    /**
     * Reports the reason through the callback and returns null, so a caller can return the call's
     * result directly.
     */
    private fun retainedFrameUnavailable(
        onUnavailable: (String) -> Unit,
        reason: String,
    ): Frame? {
        onUnavailable(reason)
        return null
    }

    private fun maintainScopeOrder(
        dialog: UIPanelAPI,
        host: UIPanelAPI,
        role: String,
    ) {
        // Children are snapshotted before reordering only when diagnostics are on. Otherwise the
        // reorder still runs and the method returns right after it.
        val beforeRoot = if (RefitSettings.dumpUiDiagnostics) dialog.getParent()?.getChildrenCopy() else null
        val beforeHost = if (beforeRoot != null) host.getChildrenCopy() else emptyList()
        val moved = NativeLayerOrder.reconcileSurfaceOrder(host)
        if (!RefitSettings.dumpUiDiagnostics || beforeRoot == null) return
        val beforeParts = beforeHost.filterIsInstance<CustomPanelAPI>().filter { it.plugin is UiSurfacePart }
        // Finds the first surface part in the host. The non-part children after it were stacked
        // above it; for example, host [a, part, b, part2, c] gives [b, c].
        val beforePartIndex = beforeHost.indexOfFirst { child -> beforeParts.any { it === child } }
        val beforeHigherLocal = if (beforePartIndex >= 0) {
            beforeHost.drop(beforePartIndex + 1).filterNot { child -> beforeParts.any { it === child } }
        } else {
            emptyList()
        }
        val afterRoot = dialog.getParent()?.getChildrenCopy().orEmpty()
        val beforePickerRoot = beforeRoot.indexOfFirst { it === dialog }
        val afterPickerRoot = afterRoot.indexOfFirst { it === dialog }
        // Index of the last child whose class name contains "Tooltip", ignoring case, or -1 if
        // there is none.
        fun tooltipLayer(children: List<UIComponentAPI>): Int = children.indexOfLast { child ->
            val name = child.javaClass.name
            name.contains("Tooltip", ignoreCase = true)
        }
        val tooltipBefore = tooltipLayer(beforeRoot)
        val tooltipAfter = tooltipLayer(afterRoot)
        val higherTypes = beforeHigherLocal.take(12).map { it.javaClass.name }
        // The dedupe key joins the role, move result, indices and counts, with at most 12 class
        // names.
        val diagnostic = buildString {
            append(role).append('|').append(moved)
            append('|').append(beforePickerRoot).append('|').append(afterPickerRoot)
            append('|').append(tooltipBefore).append('|').append(tooltipAfter)
            append('|').append(beforeHigherLocal.size).append('|').append(higherTypes)
        }
        // Each distinct layer-order outcome is logged only once per dialog.
        val seen = partPromotionDumps.getOrPut(dialog) { linkedSetOf() }
        if (!seen.add(diagnostic)) return
        RFDebugLog.event(
            "picker_layer",
            "part_promotion",
            linkedMapOf(
                "role" to role,
                "partCount" to beforeParts.size,
                "moved" to moved,
                "higherLocalCount" to beforeHigherLocal.size,
                "higherLocalTypes" to higherTypes,
                "pickerIndexBefore" to beforePickerRoot,
                "pickerIndexAfter" to afterPickerRoot,
                "tooltipIndexBefore" to tooltipBefore,
                "tooltipIndexAfter" to tooltipAfter,
                "rootChildCountBefore" to beforeRoot.size,
                "rootChildCountAfter" to afterRoot.size,
            ),
        )
    }

}
