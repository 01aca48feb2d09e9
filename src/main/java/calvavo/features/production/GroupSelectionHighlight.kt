/*
 * Computes a group row's highlight from how many of the group's entries are in the current
 * snapshot's selection. For example, 2 selected out of 5 entries passes (2, 5) to
 * LunaTreeStyle.group.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceTags.Snapshot
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal class GroupSelectionHighlight(
    private val original: Group,
    private val visualSources: Ref.ObjectRef<Snapshot>
) : () -> Highlight {
    override fun invoke(): Highlight {
        // The snapshot is reread on each call, but the entries always come from the group captured
        // at construction.
        val current = visualSources.element
        val count = original.entries.count { current.selected.contains(it.id) }
        return LunaTreeStyle.group(count, original.entries.size)
    }
}
