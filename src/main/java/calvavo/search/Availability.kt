/*
 * Lists the places an item search can be restricted to.
 */
package calvavo.search

enum class Availability { ALL, INVENTORY, PUBLIC_MARKET, BLACK_MARKET }
