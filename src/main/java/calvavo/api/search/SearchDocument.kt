/*
 * Public wrapper that builds the runtime search document from the five given fields.
 */
package calvavo.api.search

import java.util.Collections
import java.util.LinkedHashSet
import calvavo.search.SearchDocument as RuntimeSearchDocument

/** Immutable candidate document for search matching. */
public class SearchDocument(
    name: String,
    maker: String,
    modName: String,
    modId: String,
    tags: Set<String>,
) {
    /**
     * Tags are copied into an insertion-ordered read-only set, so later changes to the caller's
     * set never reach the document.
     */
    internal val value = RuntimeSearchDocument(
        name,
        maker,
        modName,
        modId,
        Collections.unmodifiableSet(LinkedHashSet(tags)),
    )
}
