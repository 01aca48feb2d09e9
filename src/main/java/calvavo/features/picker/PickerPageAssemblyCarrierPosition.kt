/*
 * Callback that commits an optional pending native change, then places the carrier row's panel at
 * a fixed top-left offset and returns that position.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.PositionAPI
import kotlin.jvm.internal.Ref
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.UiPreparedChange

internal class PickerPageAssemblyCarrierPosition(
    private val nativeChange: UiPreparedChange?,
    private val carrier: Ref.ObjectRef<FilterRow>,
    private val originX: Float,
    private val originY: Float
) : () -> PositionAPI {
    override fun invoke(): PositionAPI {
        // The pending change lands before the row is positioned; when it is null, this step is
        // skipped.
        nativeChange?.commit()
        // The carrier row is assigned late; reading it before then is an error.
        val row = carrier.element
            ?: throw UninitializedPropertyAccessException("lateinit property carrier has not been initialized")
        return row.panel.position.inTL(originX, originY)
    }
}
