/*
 * Default tolerances that each geometry check compares its measured differences against.
 */
package calvavo.diagnostics.ui

data class UiGeometryTolerance(
    val position: Float = 0.51f,
    val size: Float = 0.51f,
    val overlap: Float = 0.01f,
    val clip: Float = 0.51f
)
