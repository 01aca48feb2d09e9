/*
 * Creates button grid geometry spaced by buttonGap; height defaults to rowHeight.
 */
package calvavo.ui.layout

internal fun ResponsiveMetrics.buttonGridGeometry(
    id: String,
    count: Int,
    columns: Int,
    height: Float = rowHeight,
): UiGridGeometry = UiGridGeometry.create(id, count, columns, height, buttonGap)
