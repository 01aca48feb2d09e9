/*
 * Checks measured UI rectangles against planned rectangles and declarative layout constraints, and
 * reports failures as string codes. violations inspects one snapshot for drift and viewport
 * clipping, and validate reuses it for MatchesPlan rules. validate indexes nodes by target and
 * turns MayOverlap constraints into an allowlist of unordered pairs. It then evaluates every other
 * constraint in order, giving one result each. A missing rectangle yields a skipped result, an
 * invalid one a failure, and otherwise a rule-specific comparison decides success; each result
 * also carries a pipe-joined signature of rule, targets and rect signatures.
 */
package calvavo.diagnostics.ui

import kotlin.math.abs
import calvavo.geometry.RectGeometry
import calvavo.geometry.ScreenRect

object UiGeometryValidator {
    /**
     * Codes come in the order position_drift, size_drift, outside_scroll_viewport, and several can
     * appear together. With the default position tolerance, a delta x of 0.6 gives position_drift
     * while 0.5 does not.
     */
    fun violations(snapshot: UiGeometrySnapshot, tolerance: UiGeometryTolerance = UiGeometryTolerance()): List<String> = buildList {
        // Any invalid rect ends the check early, so the result is just invalid_rect and no drift
        // is reported.
        if (listOfNotNull(snapshot.plannedRect, snapshot.actualRect, snapshot.clipRect).any { !RectGeometry.valid(it) }) {
            add("invalid_rect")
            return@buildList
        }
        if (abs(snapshot.deltaRect.x) > tolerance.position || abs(snapshot.deltaRect.y) > tolerance.position) add("position_drift")
        if (abs(snapshot.deltaRect.width) > tolerance.size || abs(snapshot.deltaRect.height) > tolerance.size) add("size_drift")
        // Viewport containment is checked only when the snapshot has a clip rect.
        snapshot.clipRect?.let { clip -> if (!RectGeometry.inside(snapshot.actualRect, clip, tolerance.clip)) add("outside_scroll_viewport") }
    }

    fun validate(
        nodes: Collection<UiGeometryNode>,
        constraints: List<UiGeometryConstraint>,
        tolerance: UiGeometryTolerance = UiGeometryTolerance()
    ): List<UiGeometryRuleResult> {
        // If two nodes share a target, the later one in iteration order wins.
        val byTarget = nodes.associateBy { it.target }
        val allowed = constraints.filterIsInstance<UiGeometryConstraint.MayOverlap>()
            .map { pairKey(it.target, it.other) }.toSet()
        // MayOverlap rules produce no result of their own and only exempt pairs from NoOverlap, so
        // the output has one entry per remaining constraint, in input order.
        return constraints.filterNot { it is UiGeometryConstraint.MayOverlap }.map { constraint ->
            val node = byTarget[constraint.target]
            val otherId = relatedTarget(constraint)
            val other = otherId?.let(byTarget::get)
            // Absent parts become empty strings, so every signature keeps the same six
            // pipe-separated fields.
            val signature = listOf(
                constraint.rule, constraint.target, otherId.orEmpty(),
                node?.plannedRect?.signature().orEmpty(),
                node?.actualRect?.signature().orEmpty(),
                other?.actualRect?.signature().orEmpty()
            ).joinToString("|")
            // Order matters: a missing target rect is reported before a missing plan, which is
            // reported before a missing partner rect.
            val missing = when {
                node?.actualRect == null -> "actual_rect_unavailable"
                constraint is UiGeometryConstraint.MatchesPlan && node.plannedRect == null ->
                    "coordinate_conversion_unavailable"
                otherId != null && other?.actualRect == null -> "actual_rect_unavailable"
                else -> null
            }
            if (missing != null) {
                return@map UiGeometryRuleResult(
                    constraint.target, constraint.rule, otherId,
                    "skipped", missing, signature = signature
                )
            }
            // The missing check above guarantees both the node and its actual rect here.
            requireNotNull(node)
            val actual = requireNotNull(node.actualRect)
            // The planned rect is validated for every rule kind, so an invalid plan fails even
            // rules that never compare against it.
            if (listOfNotNull(actual, node.plannedRect, other?.actualRect).any { !RectGeometry.valid(it) }) {
                return@map UiGeometryRuleResult(
                    constraint.target, constraint.rule, otherId,
                    "failure", "invalid_rect", listOf("invalid_rect"), signature
                )
            }
            val failures = when (constraint) {
                is UiGeometryConstraint.MatchesPlan ->
                    violations(UiGeometrySnapshot(constraint.target, requireNotNull(node.plannedRect), actual), tolerance)
                is UiGeometryConstraint.Inside ->
                    if (RectGeometry.inside(actual, requireNotNull(other!!.actualRect), tolerance.clip)) emptyList()
                    else listOf(constraint.failureReason)
                is UiGeometryConstraint.ClipTo ->
                    if (RectGeometry.inside(actual, requireNotNull(other!!.actualRect), tolerance.clip)) emptyList()
                    else listOf(constraint.failureReason)
                is UiGeometryConstraint.NoOverlap -> when {
                    // The allowlist lookup runs after the missing and validity checks, so an
                    // allowed pair whose partner rect is absent is still skipped rather than
                    // passed.
                    pairKey(constraint.target, constraint.other) in allowed -> emptyList()
                    RectGeometry.overlaps(actual, requireNotNull(other!!.actualRect), tolerance.overlap) -> listOf("unexpected_overlap")
                    else -> emptyList()
                }
                is UiGeometryConstraint.LeftOf ->
                    if (actual.right <= requireNotNull(other!!.actualRect).x + tolerance.position) emptyList()
                    else listOf("unexpected_overlap")
                is UiGeometryConstraint.Above ->
                    if (actual.y + tolerance.position >= requireNotNull(other!!.actualRect).top) emptyList()
                    else listOf("unexpected_overlap")
                is UiGeometryConstraint.Aligned -> {
                    val left = edge(actual, constraint.edge)
                    val right = edge(requireNotNull(other!!.actualRect), constraint.edge)
                    // Example: left edges at 10.0 and 10.5 differ by 0.5, within the default 0.51,
                    // so the rule passes.
                    if (abs(left - right) <= tolerance.position) emptyList() else listOf("position_drift")
                }
                is UiGeometryConstraint.SameExtent -> {
                    // HORIZONTAL compares widths; any other axis compares heights.
                    val delta = if (constraint.axis == UiGeometryAxis.HORIZONTAL)
                        abs(actual.width - requireNotNull(other!!.actualRect).width)
                    else abs(actual.height - requireNotNull(other!!.actualRect).height)
                    if (delta <= tolerance.size) emptyList() else listOf("size_drift")
                }
                is UiGeometryConstraint.MayOverlap -> emptyList()
            }
            // Status is success only with no failures, and the reason is the first failure code.
            UiGeometryRuleResult(
                constraint.target, constraint.rule, otherId,
                if (failures.isEmpty()) "success" else "failure", failures.firstOrNull(),
                failures, signature
            )
        }
    }

    /**
     * The partner id decides whether a partner rect is required; MatchesPlan has none, so it is
     * compared only to its own plan.
     */
    private fun relatedTarget(constraint: UiGeometryConstraint): String? = when (constraint) {
        is UiGeometryConstraint.Inside -> constraint.container
        is UiGeometryConstraint.ClipTo -> constraint.container
        is UiGeometryConstraint.NoOverlap -> constraint.other
        is UiGeometryConstraint.LeftOf -> constraint.other
        is UiGeometryConstraint.Above -> constraint.other
        is UiGeometryConstraint.Aligned -> constraint.other
        is UiGeometryConstraint.SameExtent -> constraint.other
        is UiGeometryConstraint.MayOverlap -> constraint.other
        is UiGeometryConstraint.MatchesPlan -> null
    }

    /**
     * Maps an edge to the coordinate that Aligned compares between the two rects.
     */
    private fun edge(rect: ScreenRect, edge: UiGeometryEdge): Float = when (edge) {
        UiGeometryEdge.LEFT -> rect.x
        UiGeometryEdge.RIGHT -> rect.right
        UiGeometryEdge.TOP -> rect.top
        UiGeometryEdge.BOTTOM -> rect.y
    }

    // Order-independent key, so a pair matches regardless of which target comes first.
    private fun pairKey(first: String, second: String): String = if (first <= second) "$first|$second" else "$second|$first"
}
