/*
 * Offers a single-line text field as a content lease by driving a search control in plain-input
 * mode with its own search state. The initial text and focus seed that state, and text reads back
 * from it as the user edits. Lease calls such as enable, deactivate, reactivate and close are
 * forwarded to the editor.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.search.SearchInputState
import calvavo.ui.layout.ResponsiveMetrics

class TextInputControl(
    parent: UIPanelAPI,
    width: Float,
    height: Float,
    initial: String,
    metrics: ResponsiveMetrics,
    maxLength: Int,
    focused: Boolean = false,
    confirm: (() -> Unit)? = null,
    cancel: (() -> Unit)? = null,
    canInteract: () -> Boolean = { true },
    contentActive: () -> Boolean = canInteract
) : UiContentLease {
    private val state = SearchInputState().also {
        it.currentSearch = initial
        it.searchFocused = focused
    }
    // Both empty lambdas make those control callbacks do nothing here, so confirm, cancel and
    // maxLength reach the editor only through TextInputOptions.
    internal val editor = SearchControl(
        parent,
        width,
        height,
        state,
        {},
        plainText = true,
        metrics = metrics,
        canInteract = canInteract,
        contentActive = contentActive,
        textInput = TextInputOptions(maxLength, confirm = confirm, cancel = cancel, showClear = false)
    ) {}

    override val contentHeight: Float
        get() = editor.panel.position.height

    val panel
        get() = editor.panel

    val text: String
        get() = state.currentSearch

    override fun setEnabled(value: Boolean) {
        editor.setEnabled(value)
    }

    override fun deactivate() {
        editor.deactivate()
    }

    override fun reactivate() {
        editor.reactivate()
    }

    fun focus() {
        editor.requestFocus()
    }

    override fun close() {
        editor.cancelInput()
    }
}
