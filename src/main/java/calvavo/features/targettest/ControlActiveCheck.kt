/*
 * Reports whether a control is active by calling TargetTestWeaponBrowser.build$active with the
 * browser, root panel and shared candidate reference, recomputed on every call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeHandle

internal class ControlActiveCheck(
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return TargetTestWeaponBrowser.active(browser, root, candidate)
    }
}
