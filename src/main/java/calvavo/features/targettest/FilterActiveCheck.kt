/*
 * Performs the same check as ControlActiveCheck: it calls TargetTestWeaponBrowser.build$active
 * with the browser, root panel and shared candidate reference, and recomputes the answer on every
 * call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeHandle

internal class FilterActiveCheck(
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return TargetTestWeaponBrowser.active(browser, root, candidate)
    }
}
