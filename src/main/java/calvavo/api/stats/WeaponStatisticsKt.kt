/*
 * The list is copied before it is wrapped, so later edits to the source never show through.
 */
package calvavo.api.stats

import java.util.Collections

internal fun <T> List<T>.immutable(): List<T> = Collections.unmodifiableList(ArrayList(this))
