/*
 * Builds a size map whose "rows" entry comes from informationRows and whose "nativeRows" entry
 * comes from rows, with both sizes read at each call.
 */
package calvavo.features.picker

private class RowCountsSummary(
    private val informationRows: List<WeaponDecorations.WeaponRow>,
    private val rows: List<WeaponDecorations.WeaponRow>,
) : () -> Map<String, Int> {

    override fun invoke(): Map<String, Int> = mapOf(
        "rows" to informationRows.size,
        "nativeRows" to rows.size
    )
}
