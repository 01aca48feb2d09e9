/*
 * Highlight supplier for one mod row. ProductionOrderModFilter.highlighted decides from the
 * current selected mod ids and the entry key, and the ref is reread on every call.
 */
package calvavo.features.production

import java.util.AbstractMap.SimpleImmutableEntry

import kotlin.jvm.internal.Ref

import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal class ModHighlight(
    private val selectedMods: Ref.ObjectRef<Set<String>>,
    private val entry: SimpleImmutableEntry<String, String>
) : () -> Highlight {
    override fun invoke(): Highlight {
        return LunaTreeStyle.highlight(
            selected = ProductionOrderModFilter.highlighted(selectedMods.element, entry.key)
        )
    }
}
