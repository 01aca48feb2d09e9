/*
 * Immutable rectangle in y-up coordinates, where top is y + height, with a per-field difference
 * and an exact textual key.
 */
package calvavo.geometry

data class ScreenRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    val right: Float get() = x + width
    val top: Float get() = y + height

    fun deltaFrom(planned: ScreenRect): ScreenRect =
        ScreenRect(x - planned.x, y - planned.y, width - planned.width, height - planned.height)

    /**
     * Hex of the raw float bits keeps the exact values, so 0.0 and -0.0 give different signatures.
     */
    fun signature(): String = listOf(x, y, width, height).joinToString(":") {
        it.toBits().toUInt().toString(16)
    }
}
