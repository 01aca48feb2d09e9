/*
 * Order total plus its lines, copied into a read-only list.
 */
package calvavo.api.dialogs

import java.util.Collections

class CatalogOrder(
    lines: List<CatalogOrderLine>,
    val total: Double,
) {
    val lines: List<CatalogOrderLine> = Collections.unmodifiableList(lines.toList())
}
