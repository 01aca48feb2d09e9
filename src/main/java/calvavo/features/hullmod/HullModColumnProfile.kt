/*
 * Holds two float arrays, ratios and minimums, carried together as one value.
 */
package calvavo.features.hullmod

data class HullModColumnProfile(
    val ratios: FloatArray,
    val minimums: FloatArray
)
