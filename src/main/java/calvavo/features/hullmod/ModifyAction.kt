/*
 * Deferred call to HullModUI.modifyImpl, with the core UI and active flag bound at construction.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

internal class ModifyAction(
    private val coreUI: UIPanelAPI,
    private val active: Boolean
) : () -> Unit {
    override fun invoke() {
        HullModUI.modifyImpl(coreUI, active)
    }
}
