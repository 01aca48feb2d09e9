/*
 * Highlight supplier for a single source entry. The row counts as selected when the current visual
 * sources snapshot lists the entry's id, and the ref is reread on every call.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

import calvavo.features.production.ProductionOrderSourceTags.Snapshot
import calvavo.sources.SourceCatalogs
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal class EntryHighlight(
    private val visualSources: Ref.ObjectRef<Snapshot>,
    private val entry: SourceCatalogs.Entry
) : () -> Highlight {
    override fun invoke(): Highlight {
        return LunaTreeStyle.highlight(
            selected = visualSources.element.selected.contains(entry.id)
        )
    }
}
