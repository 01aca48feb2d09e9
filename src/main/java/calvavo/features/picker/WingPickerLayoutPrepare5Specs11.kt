/*
 * Reads the flag on every call, so the button's selected look tracks later changes.
 */
package calvavo.features.picker

import calvavo.search.Flag

internal class WingPickerLayoutPrepare5Specs11(
    private val flag: Flag
) : () -> Boolean {
    override fun invoke(): Boolean {
        return flag.isEnabled
    }
}
