/*
 * Reports a native game button's current enabled flag each time it is invoked.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI

internal class NativeButtonEnabled(
    private val button: ButtonAPI,
) : () -> Boolean {
    override fun invoke() = button.isEnabled
}
