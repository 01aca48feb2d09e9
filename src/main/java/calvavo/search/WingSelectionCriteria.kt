/*
 * Holds the fighter wing filter options with the shared common criteria.
 */
package calvavo.search

import com.fs.starfarer.api.loading.WingRole

class WingSelectionCriteria(
    val common: CommonSelectionCriteria,
    roles: Set<WingRole>,
    val manned: Boolean,
    val unmanned: Boolean,
    favorites: Set<String>,
) {
    /**
     * Both sets are copies of the arguments.
     */
    val roles = roles.toSet()
    val favorites = favorites.toSet()
}
