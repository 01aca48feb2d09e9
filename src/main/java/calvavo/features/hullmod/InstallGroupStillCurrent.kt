/*
 * Adapts the install context's stillCurrent check into a no-argument Boolean function. It
 * delegates on every call.
 */
package calvavo.features.hullmod

import calvavo.game.ui.NativeTableAdapter

internal class InstallGroupStillCurrent(
    private val context: NativeTableAdapter.NormalInstallContext
) : () -> Boolean {
    override fun invoke(): Boolean = context.stillCurrent()
}
