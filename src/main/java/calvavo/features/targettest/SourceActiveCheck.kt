/*
 * A Boolean callback that delegates to the browser's buildActive with the root panel, passing the
 * candidate holder itself rather than its current value.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeHandle

internal class SourceActiveCheck(
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : () -> Boolean {

    override fun invoke(): Boolean = TargetTestWeaponBrowser.active(browser, root, candidate)
}
