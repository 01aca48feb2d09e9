/*
 * Reports whether the button row is active by calling TargetTestTargetBrowser.buildActive with the
 * browser, root panel and candidate tree holder, recomputed on each call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiTreeHandle

internal class TargetTestButtonsActiveCheck(
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : Function0<Boolean> {
    override fun invoke(): Boolean = TargetTestTargetBrowser.active(browser, root, candidate)
}
