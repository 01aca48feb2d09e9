/*
 * Holds one complete, read-only state of a choice control.
 */
package calvavo.api.ui

import java.util.Collections

/** Complete immutable choice state with a non-negative revision and unique option ids. */
class ChoiceSnapshot(val revision: Long, val selectedId: String?, options: List<ChoiceOption>) {
    val options: List<ChoiceOption> = Collections.unmodifiableList(ArrayList(options))
    /**
     * Throws on a negative revision, an empty option list, or two options sharing an id.
     */
    init { require(revision >= 0L && options.isNotEmpty() && options.map(ChoiceOption::id).distinct().size == options.size) }
}
