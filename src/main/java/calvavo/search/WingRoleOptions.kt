/*
 * Maps each wing role to its label key in a fixed display order.
 */
package calvavo.search

import com.fs.starfarer.api.loading.WingRole

object WingRoleOptions {
    /**
     * linkedMapOf keeps insertion order when iterated.
     */
    val labels = linkedMapOf(
        WingRole.INTERCEPTOR to "wingRole.interceptor",
        WingRole.FIGHTER to "wingRole.fighter",
        WingRole.BOMBER to "wingRole.bomber",
        WingRole.ASSAULT to "wingRole.assault",
        WingRole.SUPPORT to "wingRole.support",
    )
}
