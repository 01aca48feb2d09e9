/*
 * Places filters either in a rail or above the results.
 */
package calvavo.ui.layout

enum class FilterPlacement { RAIL, ABOVE_RESULTS }
