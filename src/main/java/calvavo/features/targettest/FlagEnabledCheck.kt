/*
 * Reads whether the damage flag at the fixed index is enabled, checked afresh on each call.
 */
package calvavo.features.targettest

import calvavo.search.Flag

internal class FlagEnabledCheck(
    private val damageFlags: List<Flag>,
    private val index: Int
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return damageFlags[index].isEnabled
    }
}
