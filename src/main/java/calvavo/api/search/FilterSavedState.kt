/*
 * Holds a saved session's query texts, group choices and source and design selections, snapshotted
 * at construction.
 */
package calvavo.api.search

/** Saved query, choices and source selections of a filter session. */
public class FilterSavedState(
    public val query: String,
    public val additionalQuery: String,
    choices: Map<String, String>,
    sources: Set<String>,
    designs: Set<String>,
    public val presentation: FilterPresentationState?,
) {
    public val choices: Map<String, String> = choices.copyMap()
    public val sources: Set<String> = sources.copySet()
    public val designs: Set<String> = designs.copySet()

    init {
        // An empty map passes; otherwise any blank group or value throws IllegalArgumentException.
        require(
            this.choices.isEmpty() || this.choices.all { (group, value) ->
                group.isNotBlank() && value.isNotBlank()
            },
        )
    }
}
