/*
 * Formats a finite, non-negative credit amount as plain digits with comma-grouped thousands and
 * trailing fractional zeros removed.
 */
package calvavo.catalog

import java.math.BigDecimal

internal object CatalogValues {
    fun credits(value: Double): String {
        require(value.isFinite() && value >= 0)
        val plain = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        val parts = plain.split('.')
        // For example, 1234567.5 gives "1,234,567.5".
        val whole = parts[0].reversed().chunked(3).joinToString(",").reversed()
        return whole + parts.getOrNull(1)?.let { ".$it" }.orEmpty()
    }
}
