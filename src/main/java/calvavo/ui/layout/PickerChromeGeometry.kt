/*
 * Result of PickerChromeLayout.measure: fitted columns, result and rail placement, plus the
 * requested values and available width they were fitted from.
 */
package calvavo.ui.layout

data class PickerChromeGeometry(
    val columns: Int,
    val resultsX: Float,
    val resultsWidth: Float,
    val railX: Float?,
    val railWidth: Float?,
    val fullWidth: Float,
    val requestedColumns: Int = columns,
    val requestedRailWidth: Float? = railWidth,
    val minimumResultWidth: Float = 1f,
    val requestedResultsWidth: Float = resultsWidth,
    val availableWidth: Float = fullWidth,
)
