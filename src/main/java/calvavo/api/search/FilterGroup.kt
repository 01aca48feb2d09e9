/*
 * Describes one filter group with a fixed list of options. The public constructor builds plain
 * option groups, while factions builds its options from faction entries and keeps those entries
 * internally behind the string ids.
 */
package calvavo.api.search

import java.util.ArrayList
import java.util.Collections
import calvavo.api.dialogs.FactionEntry

class FilterGroup private constructor(val id: String, val title: String,
                        options: List<FilterOption>, val layout: FilterLayout,
                        /** Runtime Faction identities retained behind the public string ABI. */
                        internal val factions: List<FactionEntry>?) {
    val options: List<FilterOption> = Collections.unmodifiableList(ArrayList(options))

    @JvmOverloads constructor(id: String, title: String, options: List<FilterOption>,
                              layout: FilterLayout = FilterLayout()) :
        this(id, title, options, layout, null)

    init {
        require(id.isNotBlank())
        // An empty option list is accepted only for faction groups. For example, factions called
        // with no entries gives zero options but a non-null empty factions list.
        require(this.options.isNotEmpty() || factions != null)
        // Option ids must be unique, so two options with the same id throw
        // IllegalArgumentException here.
        require(this.options.map { it.id }.distinct().size == this.options.size)
    }

    companion object {
        @JvmStatic @JvmOverloads fun factions(id: String, title: String,
                                entries: List<FactionEntry>,
                                layout: FilterLayout = FilterLayout()): FilterGroup =
            FilterGroup(id, title, entries.map { FilterOption(it.id, it.name) }, layout,
                Collections.unmodifiableList(ArrayList(entries)))
    }
}
