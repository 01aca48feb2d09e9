/*
 * Pairs the query's text with the item action chosen for it.
 */
package calvavo.api.ui

public class QueryActivation(public val query: QueryText, public val item: ItemAction)
