/*
 * Decides whether the filter controls are active by passing the browser, panel and candidate
 * holder to the static build$active check.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiTreeHandle

import kotlin.jvm.internal.Ref

internal class FilterControlsActive(
        private val browser: TargetTestWeaponBrowser,
        private val panel: CustomPanelAPI,
        private val candidate: Ref.ObjectRef<UiTreeHandle?>
) : () -> Boolean {
    override fun invoke(): Boolean =
            TargetTestWeaponBrowser.active(browser, panel, candidate)
}
