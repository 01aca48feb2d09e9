/*
 * Title placement values BESIDE, ABOVE and AUTO.
 */
package calvavo.api.search

public enum class FilterTitlePlacement { BESIDE, ABOVE, AUTO }
