/*
 * One hull mod item group as the mark overlay caches it: the ids of its members, as
 * ItemGroupBadge.snapshot gives them per group.
 */
package calvavo.features.hullmod

typealias HullModGroupSet = Set<String>
