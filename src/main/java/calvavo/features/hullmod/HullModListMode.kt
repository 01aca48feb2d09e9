/*
 * The three list modes: the normal list, favorites and blacklist.
 */
package calvavo.features.hullmod

enum class HullModListMode { NORMAL, FAVORITES, BLACKLIST }
