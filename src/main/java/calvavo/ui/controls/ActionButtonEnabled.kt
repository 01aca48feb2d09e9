/*
 * Reports whether the wrapped button is enabled, reading it fresh each call.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI

internal class ActionButtonEnabled(private val button: ButtonAPI) : () -> Boolean {
    override fun invoke(): Boolean = button.isEnabled
}
