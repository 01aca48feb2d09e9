/*
 * Clamps a picker range into 0..99000, keeping max strictly above min.
 */
package calvavo.configuration

internal object PickerRangeSettings {
    const val MIN_VALUE = 0
    const val MAX_VALUE = 99_000
    const val MAX_INCREMENT = 10_000

    fun normalize(minimum: Int, maximum: Int): IntRange {
        val min = minimum.coerceIn(MIN_VALUE, MAX_VALUE - 1)
        // Example: normalize(500, 200) yields 500..501.
        val max = maximum.coerceIn(min + 1, MAX_VALUE)
        return min..max
    }
}
