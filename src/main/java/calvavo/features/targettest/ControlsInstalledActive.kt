/*
 * Reports the controls as active only when they are installed, the context accepts input, and the
 * browser's build$active check passes for the panel and candidate.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle

internal class ControlsInstalledActive(
        private val installed: Ref.BooleanRef,
        private val context: UiContentPreparation,
        private val browser: TargetTestWeaponBrowser,
        private val panel: CustomPanelAPI,
        private val candidate: Ref.ObjectRef<UiTreeHandle?>
) : () -> Boolean {
    override fun invoke(): Boolean =
            installed.element && context.acceptsInput() &&
                    TargetTestWeaponBrowser.active(browser, panel, candidate)
}
