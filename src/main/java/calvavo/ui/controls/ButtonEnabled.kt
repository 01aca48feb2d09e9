/*
 * Reads the wrapped button's enabled flag each time it is invoked.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI

internal class ButtonEnabled(private val button: ButtonAPI) : () -> Boolean {
    override fun invoke(): Boolean = button.isEnabled
}
