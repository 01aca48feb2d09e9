/*
 * Logs UI geometry rule results for a panel when the diagnostics setting is on.
 * UiGeometryValidator checks the given nodes against constraints, and each result goes to
 * RFDebugLog with the node's planned, actual and delta rectangles. Keys kept per owner stop the
 * same result from being logged twice until clear. skipped logs a bare status without that check.
 */
package calvavo.diagnostics.ui

import java.util.WeakHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.ScreenRect

object UiGeometryDiagnostics {
    // Results already logged per owner, so repeated frames don't log the same geometry twice.
    private val signatures = WeakHashMap<Any, MutableSet<String>>()

    /**
     * Wraps one target as a single node that is checked only by MatchesPlan on itself.
     */
    fun emit(
        owner: Any,
        panel: String,
        lifecycle: String,
        target: String,
        planned: ScreenRect,
        actual: ScreenRect
    ) {
        emit(
            owner = owner,
            panel = panel,
            lifecycle = lifecycle,
            nodes = listOf(UiGeometryNode(target = target, plannedRect = planned, actualRect = actual)),
            constraints = listOf(UiGeometryConstraint.MatchesPlan(target))
        )
    }

    fun emit(
        owner: Any,
        panel: String,
        lifecycle: String,
        nodes: Collection<UiGeometryNode>,
        constraints: List<UiGeometryConstraint>
    ) {
        // With diagnostics off, nothing is validated and no keys are stored.
        if (!RefitSettings.dumpUiDiagnostics) {
            return
        }

        fun rect(value: ScreenRect): LinkedHashMap<String, Float> =
            linkedMapOf(
                "x" to value.x,
                "y" to value.y,
                "width" to value.width,
                "height" to value.height
            )

        // With duplicate targets, the last node wins.
        val nodesByTarget = nodes.associateBy { it.target }
        UiGeometryValidator.validate(nodes, constraints).forEach { result ->
            val seen = signatures.getOrPut(owner) { linkedSetOf() }
            // A result that matches a logged one in target, rule and geometry signature is
            // dropped, even if its status or reason differ.
            val signature = "${result.target}|${result.rule}|${result.signature}"
            if (!seen.add(signature)) {
                return@forEach
            }

            // A result with no matching node, or with a missing rectangle, logs null rectangles
            // and no delta.
            val node = nodesByTarget[result.target]
            val planned = node?.plannedRect
            val actual = node?.actualRect
            val delta = if (planned != null && actual != null) actual.deltaFrom(planned) else null
            val fields = linkedMapOf<String, Any?>(
                "space" to "screen_logical",
                "origin" to "bottom_left",
                "unit" to "logical_pixel",
                "rule" to result.rule,
                "relatedTarget" to result.relatedTarget,
                "plannedRect" to planned?.let { rect(it) },
                "actualRect" to actual?.let { rect(it) },
                "deltaRect" to delta?.let { rect(it) },
                "geometrySignature" to result.signature,
                "violations" to result.violations
            )
            RFDebugLog.diagnostic(
                "ui_geometry",
                panel,
                lifecycle,
                result.target,
                "render",
                result.status,
                result.reason,
                fields
            )
        }
    }

    /**
     * Unlike emit, this records nothing, so every repeat is logged.
     */
    fun skipped(
        panel: String,
        lifecycle: String,
        target: String,
        reason: String
    ) {
        if (!RefitSettings.dumpUiDiagnostics) {
            return
        }
        RFDebugLog.diagnostic(
            "ui_geometry",
            panel,
            lifecycle,
            target,
            "render",
            "skipped",
            reason
        )
    }

    /**
     * The owner's next emit then logs every result again.
     */
    fun clear(owner: Any) {
        signatures.remove(owner)
    }
}
