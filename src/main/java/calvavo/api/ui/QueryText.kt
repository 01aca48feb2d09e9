/*
 * Immutable query text paired with its revision number; only module code creates it.
 */
package calvavo.api.ui

class QueryText internal constructor(
    val text: String,
    val revision: Long,
)
