/*
 * Keeps a button's text in step with a changing string and shrinks the font to fit the cell's
 * control width. Work is done only when the value differs from the last committed one. The shared
 * failed flag stops every later attempt after the first exception.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import kotlin.jvm.internal.Ref
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.style.Typography

internal class TextFit(
    private val failed: Ref.BooleanRef,
    private val current: () -> String,
    private val committed: Ref.ObjectRef<String>,
    private val write: (String) -> Unit,
    private val cell: LayoutRect,
    private val font: String,
    private val filterRow: FilterRow,
    private val button: ButtonAPI,
) : () -> Unit {
    override fun invoke() {
        if (failed.element) return
        try {
            val value = current()
            // When the text is unchanged, fitting and writing are both skipped.
            if (value == committed.element) return
            write(
                Typography.fitFont(
                    value,
                    NativeControls.controlTextWidth(cell.width),
                    font,
                ),
            )
            // Committed is set only after write succeeds, so a failed write leaves the old value
            // in place.
            committed.element = value
        } catch (error: Exception) {
            // After one failure the button stays disabled and no further text updates are tried.
            failed.element = true
            // getValue requires the button to have a registered state. That state is switched to
            // AlwaysDisabled and committed as disabled.
            filterRow.buttonStates.getValue(button).run {
                enabledState = AlwaysDisabled
                commit(false)
            }
            RFDebugLog.diagnostic(
                "ui_control",
                null,
                RFDebugLog.lifecycle(filterRow.panel, "filter-row"),
                "button",
                "text_update",
                "failed",
                "native_text_update_failed",
                mapOf(
                    "errorType" to error.javaClass.name,
                    "retryBoundary" to "CLOSE",
                ),
            )
        }
    }
}
