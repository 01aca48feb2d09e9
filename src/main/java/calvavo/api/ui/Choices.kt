/*
 * Public entry point for choice controls; mounting is handed to MountedChoiceControl.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.ui.controls.MountedChoiceControl

/** Entry point for mounting choice controls. */
object Choices {
    @JvmStatic val apiVersion: Int get() = 2

    /**
     * Matches only the three listed names exactly; any other string, including different case,
     * returns false.
     */
    @JvmStatic fun supports(capability: String): Boolean = capability in setOf("host-admission", "single-choice", "availability")

    @JvmStatic fun mount(host: UIPanelAPI, budget: UiBudget, value: ChoiceSnapshot, owner: ChoiceOwner): ChoiceHandle =
        MountedChoiceControl.mount(host, budget, value, owner)
}
