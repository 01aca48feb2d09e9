/*
 * The two marks a hull mod can carry: blacklist and favorite.
 */
package calvavo.features.hullmod

enum class HullModMark { BLACKLIST, FAVORITE }
