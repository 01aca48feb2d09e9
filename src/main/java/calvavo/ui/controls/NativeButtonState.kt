/*
 * Mirrors a native button's enabled and checked flags from two inputs: a desired enabled value and
 * an independent input veto. commit writes only the flags that differ and then acknowledges them,
 * so a user toggle can later be told apart from state set here. A disabled button shows no
 * selection unless retainDisabledSelection is set.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI

internal class NativeButtonState(private val button: ButtonAPI) {
    var enabledState: (() -> Boolean)? = null
    var retainDisabledSelection: Boolean = false

    /**
     * selected is the logical selection, while observed is the native checked flag as last
     * acknowledged.
     */
    private var selected: Boolean = button.isChecked
    private var observed: Boolean = button.isChecked
    private var inputEnabled: Boolean = true
    private var desiredEnabled: Boolean = button.isEnabled

    internal fun availabilityObservation(): Map<String, Any?> = mapOf(
        "inputEnabled" to inputEnabled,
        "desiredEnabled" to desiredEnabled,
        "expectedEnabled" to (inputEnabled && desiredEnabled),
        "nativeEnabled" to button.isEnabled,
        "nativeChecked" to button.isChecked,
    )

    val selectionEnabled: Boolean
        get() = desiredEnabled

    fun setInputEnabled(value: Boolean) {
        if (inputEnabled == value) return
        inputEnabled = value
        commit(desiredEnabled)
    }

    fun commit(enabled: Boolean = selectionEnabled, selected: Boolean = this.selected) {
        this.selected = selected
        // Store the selector result, then apply the independent input veto.
        desiredEnabled = enabled
        val effectiveEnabled = enabled && inputEnabled
        if (button.isEnabled != effectiveEnabled) button.setEnabled(effectiveEnabled)
        // Example: with selected true and input vetoed, the button shows unchecked unless
        // retainDisabledSelection is true.
        val visibleSelection = selected && (effectiveEnabled || retainDisabledSelection)
        if (button.isChecked != visibleSelection) button.setChecked(visibleSelection)
        acknowledge()
    }

    fun syncEnabled() {
        val next = enabledState?.invoke() ?: selectionEnabled
        // Commits when the native enabled flag differs from the expected value, and always when
        // either flag is false.
        if (
            button.isEnabled != (next && inputEnabled) ||
            !next ||
            !inputEnabled
        ) commit(next)
    }

    fun acknowledge() {
        observed = button.isChecked
        // Native checked is taken as the selection only while the button is enabled, so a disabled
        // button keeps its stored selection.
        if (button.isEnabled) this.selected = observed
    }

    /**
     * True when an enabled button's checked flag has changed since the last acknowledge.
     */
    fun hasNativeToggle(): Boolean =
        button.isEnabled && observed != button.isChecked
}
