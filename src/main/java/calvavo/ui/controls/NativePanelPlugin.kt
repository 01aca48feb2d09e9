/*
 * Forwards the panel's advance, input and render callbacks to the backend's driver, together with
 * the backend's current mode. Each callback does nothing while the shared enabled flag is false or
 * the backend has no driver.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI

import kotlin.jvm.internal.Ref

class NativePanelPlugin internal constructor(
    private val enabled: Ref.BooleanRef,
    private val receiver: UiTreeNativeBackend
) : BaseCustomUIPanelPlugin() {
    override fun advance(amount: Float) {
        if (enabled.element) receiver.driver?.advance(amount, receiver.mode)
    }

    override fun processInput(events: MutableList<InputEventAPI>) {
        if (enabled.element) receiver.driver?.processInput(events, receiver.mode)
    }

    override fun render(alphaMult: Float) {
        if (enabled.element) receiver.driver?.render(receiver.mode)
    }
}
