package calvavo.features.picker

import kotlin.jvm.functions.Function0
import calvavo.search.Flag

/** Enabled-state check for a single property flag. */
internal class PropertyFlagEnabledCheck(
    private val flags: List<Flag>,
    private val index: Int,
) : Function0<Boolean> {
    /** Check the corresponding property flag. */
    override fun invoke(): Boolean = flags[index].isEnabled
}
