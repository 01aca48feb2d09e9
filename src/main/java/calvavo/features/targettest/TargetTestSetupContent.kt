/*
 * Manages focus and control state for the setup panel as its lease is activated, deactivated and
 * reactivated. Deactivation records whether the input held focus, suspends input and disables
 * every control. Reactivation runs the synchronize callback and then refocuses the input only if
 * it had focus before.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.ButtonAPI
import calvavo.api.ui.UiContentLease
import calvavo.ui.controls.TextInputControl

internal class TargetTestSetupContent(
    override val contentHeight: Float,
    private val input: TextInputControl?,
    private val controls: List<ButtonAPI>,
    private val synchronize: () -> Unit,
) : UiContentLease {
    // Whether the input held focus when the content was deactivated.
    private var refocus = false

    override fun activate() {
        input?.focus()
    }

    override fun deactivate() {
        // Focus ownership is read before input is suspended on the next line.
        refocus = input?.editor?.nativeEntry?.ownsFocus == true
        input?.editor?.suspendInput()
        controls.forEach { it.isEnabled = false }
    }

    override fun reactivate() {
        synchronize()
        if (refocus) input?.focus()
    }

    override fun close() {}
}
