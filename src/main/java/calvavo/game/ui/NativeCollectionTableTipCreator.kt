/*
 * Builds the tooltip for one keyed table row, using rich content when the source has it and plain
 * paragraph text otherwise. Each call first confirms this creator is still attached for its key,
 * input is not withheld, and a source exists. Failures add the key to failedTips and log a
 * diagnostic.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI

import calvavo.api.ui.UiInputAdmission
import calvavo.diagnostics.RFDebugLog

internal class NativeCollectionTableTipCreator(
    private val width: Float,
    private val table: NativeCollectionTable,
    private val key: String,
) : TooltipMakerAPI.TooltipCreator {
    override fun isTooltipExpandable(tooltipParam: Any?): Boolean = false

    override fun getTooltipWidth(tooltipParam: Any?): Float = width

    override fun createTooltip(
        tip: TooltipMakerAPI,
        expanded: Boolean,
        tooltipParam: Any?,
    ) {
        // A creator replaced in attachedTips draws nothing, so only the latest attachment renders.
        if (table.retired || table.attachedTips[key] !== this) return
        if (table.admission?.invoke() == UiInputAdmission.WITHHELD) return
        val source = table.tipSources[key] ?: return
        // Stale tooltip: drop it and reattach only if the same source is still current.
        if (!table.tooltipCurrent(key, source)) {
            table.detachTip(key)
            // The source must still be the same object, with input allowed, the table alive, and
            // the table mounted.
            if (
                table.tipSources[key] === source &&
                table.admission?.invoke() == UiInputAdmission.ALLOWED &&
                table.alive?.invoke() == true &&
                table.mounted()
            ) {
                table.attachTip(key, source)
            }
            return
        }
        table.openTip = key
        try {
            source.rich?.content?.create(tip, width)
                ?: NativeControls.paragraph(
                    tip,
                    source.text,
                )
            // Currency is rechecked after drawing. A source that went stale meanwhile is detached
            // if this creator is still attached.
            if (table.attachedTips[key] === this && !table.tooltipCurrent(key, source)) table.detachTip(key)
        } catch (error: Throwable) {
            table.failedTips += key
            try {
                if (table.attachedTips[key] === this) table.detachTip(key)
            } catch (cleanup: Throwable) {
                // A cleanup failure is added to the original error. The failure callback is
                // invoked only when cleanup itself throws.
                if (cleanup !== error) error.addSuppressed(cleanup)
                table.failure?.invoke(error)
            }
            RFDebugLog.diagnostic(
                "item_tooltip",
                "items",
                RFDebugLog.lifecycle(table, "table-tooltip"),
                "row-tooltip",
                "failed",
                "failure",
                error.javaClass.simpleName,
                mapOf(
                    "contentRevision" to (source.rich?.revision ?: 0L),
                ),
            )
        }
    }
}
