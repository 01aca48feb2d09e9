/*
 * Holds a non-empty, read-only list of options whose ids are all different, checked when the group
 * is built.
 */
package calvavo.api.dialogs

import java.util.Collections

/** A named field group of catalog options with unique ids. */
class CatalogGroup(
    val id: String,
    val title: String,
    options: List<CatalogOption>,
) {
    var enabledWhen: Map<String, String> = emptyMap()
    internal var visibleWhen: () -> Boolean = { true }
    val options: List<CatalogOption> = Collections.unmodifiableList(options.toList())

    init {
        require(id.isNotBlank())
        // Ids a, b, a leave two distinct values for three options, so construction throws.
        require(options.isNotEmpty() && options.map { it.id }.distinct().size == options.size)
    }
}
