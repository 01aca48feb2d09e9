/*
 * Exposes the install context's canInstall test as a function over a hull mod spec. It returns
 * whatever the context answers.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.loading.HullModSpecAPI

import calvavo.game.ui.NativeTableAdapter

internal class InstallGroupCanInstall(
    private val context: NativeTableAdapter.NormalInstallContext
) : (HullModSpecAPI) -> Boolean {
    override fun invoke(api: HullModSpecAPI): Boolean = context.canInstall(api)
}
