/*
 * Binds to the ValueBorders provider classes through public method handles and treats each tier as
 * its index in IDS. rank checks the input, calls tierFor and turns the returned tier's id into
 * that index. adjust and targetColor both start from rank, step one place along IDS, fetch the
 * neighbouring tier with byId and check that it maps back to the expected index. adjust then
 * writes an override and reads it back, while targetColor only previews the neighbour's colour.
 * Every handle is resolved in the constructor, so a missing class or member makes construction
 * throw.
 */
package calvavo.compatibility

import java.awt.Color
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/** String-reference boundary for the public ValueBorders provider members. */
internal class ValueBordersBridge {
    private val loader = ValueBordersBridge::class.java.classLoader
    /**
     * Passing false to Class.forName loads the provider classes without running their static
     * initialisers here.
     */
    private val database = Class.forName("valueborders.VBDatabase", false, loader)
    private val overrides = Class.forName("valueborders.VBOverrides", false, loader)
    private val tier = Class.forName("valueborders.VBTier", false, loader)
    private val lookup = MethodHandles.publicLookup()
    private val read = lookup.findStatic(
        database,
        "tierFor",
        MethodType.methodType(
            tier,
            listOf(String::class.java, String::class.java, Float::class.javaPrimitiveType!!),
        ),
    )
    private val byId = lookup.findStatic(tier, "byId", MethodType.methodType(tier, String::class.java))
    private val write = lookup.findStatic(
        overrides,
        "set",
        MethodType.methodType(Void.TYPE, listOf(String::class.java, String::class.java, tier)),
    )
    private val id = lookup.findGetter(tier, "id", String::class.java)
    /**
     * This getter is optional: when it cannot be found the handle is null, and targetColor uses
     * STATIC_COLORS instead.
     */
    private val color = runCatching { lookup.findGetter(tier, "color", Color::class.java) }.getOrNull()

    fun rank(itemId: String, price: Float, kind: ValueBorderKind = ValueBorderKind.WEAPON): Int {
        validateInput(itemId, price)
        return tierRank(read.invokeWithArguments(kind.providerId, itemId, price))
    }

    fun adjust(itemId: String, price: Float, direction: Int, kind: ValueBorderKind = ValueBorderKind.WEAPON): Boolean {
        require(direction == -1 || direction == 1)
        val oldRank = rank(itemId, price, kind)
        // Example: rank 6 ("red") with direction 1 is clamped back to 6, so the ranks are equal
        // and nothing is written; rank 0 with direction -1 behaves the same way.
        val newRank = (oldRank + direction).coerceIn(0, IDS.lastIndex)
        if (oldRank == newRank) return false

        val next = byId.invokeWithArguments(IDS[newRank])
        // Confirms that byId returned the tier for the requested slot before anything is written
        // to the provider.
        check(tierRank(next) == newRank) { "value_borders_mapping_failed" }
        write.invokeWithArguments(kind.providerId, itemId, next)
        // Reading the rank again after the write confirms that the provider now reports the new
        // tier; a mismatch throws.
        check(rank(itemId, price, kind) == newRank) { "value_borders_readback_failed" }
        return true
    }

    fun targetColor(itemId: String, price: Float, direction: Int, kind: ValueBorderKind = ValueBorderKind.WEAPON): Color? {
        require(direction == -1 || direction == 1)
        val oldRank = rank(itemId, price, kind)
        val newRank = (oldRank + direction).coerceIn(0, IDS.lastIndex)
        if (oldRank == newRank) return null
        val next = byId.invokeWithArguments(IDS[newRank])
        check(tierRank(next) == newRank) { "value_borders_mapping_failed" }
        // A failing getter or a result that is not a Color falls back to the fixed colour at the
        // same index.
        return runCatching { color?.invokeWithArguments(next) as? Color }
            .getOrNull()
            ?: STATIC_COLORS[newRank]
    }

    private fun validateInput(itemId: String, price: Float) {
        require(itemId.isNotBlank() && price.isFinite() && price >= 0f) {
            "value_borders_invalid_input"
        }
    }

    private fun tierRank(value: Any?): Int {
        if (value == null || !tier.isInstance(value)) throw IllegalStateException("value_borders_invalid_tier")
        // An id that is not a String, or is not in IDS, gives -1 here and is rejected below.
        val rank = IDS.indexOf(id.invokeWithArguments(value) as? String)
        if (rank < 0) throw IllegalStateException("value_borders_unknown_tier")
        return rank
    }

    companion object {
        /**
         * The list order defines the rank that adjust steps along, and STATIC_COLORS is read by
         * the same index, so both lists must keep the same length and order.
         */
        val IDS = listOf("gray", "white", "green", "blue", "purple", "gold", "red")
        val STATIC_COLORS = listOf(
            Color(0x9A, 0x9A, 0x9A),
            Color(0xF2, 0xF2, 0xF2),
            Color(0x3F, 0xBF, 0x5A),
            Color(0x3F, 0x8F, 0xBF),
            Color(0x9B, 0x59, 0xD0),
            Color(0xE0, 0xA6, 0x3F),
            Color(0xD0, 0x40, 0x40),
        )
    }
}
