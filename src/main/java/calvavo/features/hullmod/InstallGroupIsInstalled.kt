/*
 * Wraps the install context's isInstalled lookup as a function from an id to a Boolean, forwarding
 * every call.
 */
package calvavo.features.hullmod

import calvavo.game.ui.NativeTableAdapter

internal class InstallGroupIsInstalled(
    private val context: NativeTableAdapter.NormalInstallContext
) : (String) -> Boolean {
    override fun invoke(id: String): Boolean = context.isInstalled(id)
}
