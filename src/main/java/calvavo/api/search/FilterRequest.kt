/*
 * Bundles a filter's title, groups, entries, tag dictionary and four source settings. The source
 * settings default through @JvmOverloads, so Java callers also get shorter constructors.
 */
package calvavo.api.search

import java.util.ArrayList
import java.util.Collections

/** Filter definitions and source settings; group ids must be unique. */
public class FilterRequest @JvmOverloads constructor(
    public val title: String,
    groups: List<FilterGroup>,
    entries: List<FilterEntry>,
    public val tags: TagDictionary,
    public val sourcePolicy: FilterSourcePolicy = FilterSourcePolicy.DEFAULT,
    public val initialSourceView: FilterSourceView = FilterSourceView.DEFAULT,
    public val sourceMode: FilterSourceMode = FilterSourceMode.INHERIT,
    public val sourceViews: FilterSourceViews = FilterSourceViews.MOD_AND_DESIGN,
) {
    /**
     * Copied before wrapping, so later changes to the caller's list never show through.
     */
    public val groups: List<FilterGroup> = Collections.unmodifiableList(ArrayList(groups))
    public val entries: List<FilterEntry> = Collections.unmodifiableList(ArrayList(entries))

    init {
        // Duplicate ids shrink the distinct count, so the check throws IllegalArgumentException;
        // ids a, b, a give 2 against 3.
        require(this.groups.map { group -> group.id }.distinct().size == this.groups.size)
    }
}
