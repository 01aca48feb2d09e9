/*
 * Compares three snapshots of hullmod rows (before, expected and actual) and builds an ordered map
 * of counts, capped id samples, order hashes and geometry checks. Ids pass through fieldIds, so
 * null ids read as a placeholder. The ordering checks look only at the actual rows and report null
 * rather than false when their inputs are incomplete.
 */
package calvavo.diagnostics.ui

/** Field-level diagnostics for hullmod priority setup and final reorder geometry. */
object HullModPriorityDiagnostics {
    data class Row(
        val id: String?,
        val rowTop: Float?,
        val buttonTop: Float?,
        val buttonBottom: Float?
    )

    fun fields(
        before: List<Row>,
        expected: List<Row>,
        actual: List<Row>
    ): Map<String, Any?> {
        /**
         * Null if any rowTop is missing; otherwise true when tops never increase down the list, so
         * 300, 280, 280 passes.
         */
        val topsAreDescending = actual
            .map { it.rowTop }
            .let { tops ->
                if (tops.any { it == null }) {
                    null
                } else {
                    tops.zipWithNext().all { (upper, lower) -> upper!! >= lower!! }
                }
            }
        /**
         * Every actual row needs finite button tops and bottoms with top above bottom; an empty
         * list counts as complete, and both later checks then report true.
         */
        val geometryComplete = actual.all { row ->
            val top = row.buttonTop
            val bottom = row.buttonBottom
            top != null && bottom != null &&
                top.isFinite() && bottom.isFinite() && top > bottom
        }
        val buttonTopsAreDescending = when {
            !geometryComplete -> null
            else -> actual
                .zipWithNext()
                .all { (first, second) -> first.buttonTop!! >= second.buttonTop!! }
        }
        /**
         * A row's bottom may sit up to 0.5 below the next row's top: a bottom of 99.6 over a top
         * of 100 passes, and 99.4 fails.
         */
        val buttonBottomsDoNotOverlap = when {
            !geometryComplete -> null
            else -> actual
                .zipWithNext()
                .all { (upper, lower) ->
                    upper.buttonBottom!! >= lower.buttonTop!! - 0.5f
                }
        }

        return linkedMapOf(
            "beforeCount" to before.size,
            "expectedCount" to expected.size,
            "actualCount" to actual.size,
            "beforeIds" to before.fieldIds().take(24),
            "expectedIds" to expected.fieldIds().take(24),
            "actualIds" to actual.fieldIds().take(24),
            "sampleLimit" to 24,
            "beforeOrderHash" to before.fieldIds().hashCode(),
            "expectedOrderHash" to expected.fieldIds().hashCode(),
            "actualOrderHash" to actual.fieldIds().hashCode(),
            "modelMatchesExpected" to (actual.fieldIds() == expected.fieldIds()),
            "rowTopDescending" to topsAreDescending,
            "buttonTopDescending" to buttonTopsAreDescending,
            "buttonNonOverlapping" to buttonBottomsDoNotOverlap,
            "geometrySample" to actual.take(24).map { row ->
                mapOf(
                    "id" to row.id,
                    "rowTop" to row.rowTop,
                    "buttonTop" to row.buttonTop,
                    "buttonBottom" to row.buttonBottom
                )
            },
            "geometryTiming" to "after_native_recompute_before_render"
        )
    }

    private fun List<Row>.fieldIds(): List<String> = map { it.id ?: "<unknown>" }
}
