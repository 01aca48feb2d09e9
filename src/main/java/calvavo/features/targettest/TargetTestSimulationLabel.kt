/*
 * Temporarily replaces a button's text and puts back what it showed before. The button is held
 * weakly, and switching to another button or turning the label off restores the old one first.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.ButtonAPI
import java.lang.ref.WeakReference

internal class TargetTestSimulationLabel {
    private var button: WeakReference<ButtonAPI>? = null
    private var original: String? = null
    private var replacement: String? = null

    fun restore() {
        // Writes the original text back only if the button still shows the replacement, so text
        // set elsewhere is left alone.
        button?.get()?.takeIf { it.text == replacement }?.let { current ->
            original?.let { current.text = it }
        }
        button = null
        original = null
        replacement = null
    }

    fun update(current: ButtonAPI, active: Boolean, text: String) {
        if (button?.get() !== current) restore()
        if (!active) {
            restore()
            return
        }
        if (button == null) {
            button = WeakReference(current)
            original = current.text
        } else if (current.text != replacement) original = current.text
        if (current.text != text) current.text = text
        replacement = text
    }
}
