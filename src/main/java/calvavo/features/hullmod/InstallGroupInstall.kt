/*
 * Adapts the install context's install call to a function that takes an id and a spec. Only the id
 * is passed through, and the function returns the context's Boolean result.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.loading.HullModSpecAPI

import calvavo.game.ui.NativeTableAdapter

internal class InstallGroupInstall(
    private val context: NativeTableAdapter.NormalInstallContext
) : (String, HullModSpecAPI) -> Boolean {
    override fun invoke(id: String, api: HullModSpecAPI): Boolean = context.install(id)
}
