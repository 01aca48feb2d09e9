/*
 * Holds a read-only copy of matching ids, along with an owner and candidate and condition
 * generation numbers.
 */
package calvavo.search

import java.util.ArrayList
import java.util.Collections

class FilterResult(
    internal val owner: Any,
    val candidateGeneration: Long,
    val conditionGeneration: Long,
    ids: List<String>,
) {
    val ids: List<String> = Collections.unmodifiableList(ArrayList(ids))
}
