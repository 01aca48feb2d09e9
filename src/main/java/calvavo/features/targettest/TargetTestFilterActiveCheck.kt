/*
 * Reports whether the filter row is active by recomputing TargetTestTargetBrowser.buildActive from
 * the browser, root panel and candidate holder on every call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiTreeHandle

internal class TargetTestFilterActiveCheck(
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : Function0<Boolean> {
    override fun invoke(): Boolean = TargetTestTargetBrowser.active(browser, root, candidate)
}
