/*
 * Faction row data with trailing defaults that Java callers can omit through @JvmOverloads.
 */
package calvavo.api.dialogs

import java.awt.Color

class FactionEntry @JvmOverloads constructor(
    val id: String,
    val name: String,
    val badge: String = "",
    val color: Color = Color.WHITE,
    val enabled: Boolean = true,
    val description: String = "",
) {
    /**
     * A blank id or name throws IllegalArgumentException.
     */
    init { require(id.isNotBlank() && name.isNotBlank()) }
}
