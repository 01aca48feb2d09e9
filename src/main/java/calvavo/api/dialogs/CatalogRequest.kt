/*
 * Describes one catalog dialog: a title, the entries, the filter groups, the tag dictionary and
 * how values are shown. The constructor copies both lists into read-only lists. The init block
 * then rejects any request whose prices, ids or facets do not fit together, so a built request is
 * always consistent. The with-methods build a new request rather than changing this one, and they
 * carry the internal design-catalog settings across by hand.
 */
package calvavo.api.dialogs

import calvavo.api.search.TagDictionary
import java.util.Collections

class CatalogRequest @JvmOverloads constructor(
    val title: String,
    entries: List<CatalogEntry>,
    groups: List<CatalogGroup>,
    val tags: TagDictionary,
    val rangeFilter: Boolean = false,
    val presentation: CatalogPresentation = CatalogPresentation()
) {
    @get:JvmName("getEntries")
    val entries: List<CatalogEntry> = Collections.unmodifiableList(entries.toList())

    @get:JvmName("getGroups")
    val groups: List<CatalogGroup> = Collections.unmodifiableList(groups.toList())

    init {
        require(title.isNotBlank())
        // In CREDITS mode every entry needs a price keyed by its id. One unpriced entry fails with
        // "missing_catalog_item_price".
        require(
            presentation.itemValue != CatalogItemValue.CREDITS ||
                entries.all { presentation.credits.containsKey(it.id) }
        ) { "missing_catalog_item_price" }
        // The rule applies only when itemValue is DEFAULT and shipValue is CREDITS. In that case,
        // only entries with a non-null nativeHull need a price.
        require(
            presentation.itemValue != CatalogItemValue.DEFAULT ||
                presentation.shipValue != ShipItemValue.CREDITS ||
                entries.filter { it.nativeHull != null }.all { presentation.credits.containsKey(it.id) }
        ) { "missing_catalog_ship_price" }
        // If two ids collapse under distinct(), the sizes differ. For example, ids [a, b, a] give
        // 2 against 3, and the check fails.
        require(entries.map(CatalogEntry::id).distinct().size == entries.size) { "duplicate_catalog_id" }
        require(groups.map(CatalogGroup::id).distinct().size == groups.size) { "duplicate_catalog_group" }
        // Maps each group id to the set of its option ids, so each entry's facets can be checked
        // against it.
        val optionsByGroup = groups.associate { group -> group.id to group.options.map(CatalogOption::id).toSet() }
        entries.forEach { entry ->
            entry.facets.forEach { (group, values) ->
                val allowed = optionsByGroup[group].orEmpty()
                // Every facet group must exist, and all its values must be options of that group.
                // For example, group size with options {S, M} and facet values {S, L} fails and
                // names L.
                require(optionsByGroup.containsKey(group) && (values - allowed).isEmpty()) {
                    "unknown_catalog_facet: entry=${entry.id}, group=$group, " +
                        "values=${(values - allowed).joinToString(",")}"
                }
            }
        }
    }

    /**
     * The internal fields below are not constructor parameters, so they must be copied onto the
     * new instance here or they would reset to empty.
     */
    fun withPresentation(value: CatalogPresentation): CatalogRequest =
        CatalogRequest(title, entries, groups, tags, rangeFilter, value).also {
            it.designCatalogPath = designCatalogPath
            it.additionalDesignCatalogPaths = additionalDesignCatalogPaths
            it.blueprintGroupScopes = blueprintGroupScopes
        }

    /**
     * Keeps the sidebar and shipValue, replaces the prices and switches itemValue to CREDITS. The
     * constructor then checks that every entry has a price.
     */
    fun withCredits(prices: Map<String, Double>): CatalogRequest =
        withPresentation(
            CatalogPresentation(
                sidebar = presentation.sidebar,
                shipValue = presentation.shipValue,
                credits = prices,
                itemValue = CatalogItemValue.CREDITS
            )
        )

    /**
     * Set only from inside the module. withPresentation carries these across to the new instance.
     */
    internal var designCatalogPath: String? = null
    internal var additionalDesignCatalogPaths: List<String> = emptyList()
    internal var blueprintGroupScopes: Map<String, String> = emptyMap()
}
