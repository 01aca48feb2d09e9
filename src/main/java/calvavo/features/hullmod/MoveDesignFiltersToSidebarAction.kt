/*
 * Undoes the sidebar layout once the shared flag is set, running a fixed sequence of restore steps
 * over the table, geometry, surface children, stored width, tags and dialog. Each step is caught
 * on its own so one failure never stops the rest, and all failures are reported together at the
 * end.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.game.ui.GameAccess
import calvavo.game.ui.childrenCopy

internal class MoveDesignFiltersToSidebarAction(
    private val submitted: Ref.BooleanRef,
    private val layoutParent: UIPanelAPI,
    private val originals: List<UIComponentAPI>,
    private val table: UIPanelAPI,
    private val geometry: HullModAttachmentRecovery,
    private val storedWidth: GameAccess.FieldSlot,
    private val tags: UIPanelAPI,
    private val oldStoredWidth: Any?,
    private val oldTagWidth: Float,
    private val rebuildTags: GameAccess.MethodSlot,
    private val dialog: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        // Nothing is undone unless the shared flag was set; otherwise the call returns without
        // doing anything.
        if (!submitted.element) return
        val failures = ArrayList<Throwable>()
        fun restore(action: () -> Unit) {
            // runCatching catches every Throwable, so later steps still run after an earlier one
            // fails.
            runCatching(action).onFailure(failures::add)
        }
        restore(ResetContentWidthAction(table))
        restore(RestoreGeometryAction(geometry))
        // Uses identity comparison: a child counts as added only if no original is that very same
        // object.
        layoutParent.childrenCopy.filter { child -> originals.none { it === child } }
            .filter(HullModSidebarBuilder::isSurface)
            .forEach { child -> restore(UnmountAction(layoutParent, child)) }
        originals.filter(HullModSidebarBuilder::isSurface).forEach { child -> restore(MountOnceAction(layoutParent, child)) }
        restore(RestoreWidthAction(storedWidth, tags, oldStoredWidth, oldTagWidth))
        restore(RebuildTagsAction(rebuildTags, dialog))
        restore(UpdateTableAction(dialog))
        // The first failure becomes the cause and the others are attached as suppressed
        // exceptions.
        if (failures.isNotEmpty()) throw IllegalStateException("hullmod_surface_restore_failed", failures.first()).also { error -> failures.drop(1).forEach(error::addSuppressed) }
    }
}
