/*
 * Describes layout checks as data: each subclass fixes its own rule string in the base constructor
 * and overrides target with its own property. Because the class is sealed, a `when` over these
 * types can be exhaustive, and data classes give value equality and copy.
 */
package calvavo.diagnostics.ui

/**
 * Closed set of declarative geometry constraint types, each naming its rule.
 */
sealed class UiGeometryConstraint(
    open val target: String,
    val rule: String
) {
    /**
     * Carries only a target, with no second element to compare against.
     */
    data class MatchesPlan(override val target: String) : UiGeometryConstraint(target, "matchesPlan")

    /**
     * Inside and ClipTo have identical fields, so only the subclass type and its rule string tell
     * them apart.
     */
    data class Inside(
        override val target: String,
        val container: String,
        val failureReason: String
    ) : UiGeometryConstraint(target, "inside")

    data class ClipTo(
        override val target: String,
        val container: String,
        val failureReason: String
    ) : UiGeometryConstraint(target, "clipTo")

    data class Aligned(
        override val target: String,
        val edge: UiGeometryEdge,
        val other: String
    ) : UiGeometryConstraint(target, "aligned")

    data class SameExtent(
        override val target: String,
        val axis: UiGeometryAxis,
        val other: String
    ) : UiGeometryConstraint(target, "sameExtent")

    /**
     * NoOverlap and MayOverlap likewise share one shape and differ only in type and rule.
     */
    data class NoOverlap(
        override val target: String,
        val other: String
    ) : UiGeometryConstraint(target, "noOverlap")

    data class MayOverlap(
        override val target: String,
        val other: String
    ) : UiGeometryConstraint(target, "mayOverlap")

    data class LeftOf(
        override val target: String,
        val other: String
    ) : UiGeometryConstraint(target, "leftOf")

    data class Above(
        override val target: String,
        val other: String
    ) : UiGeometryConstraint(target, "above")
}
