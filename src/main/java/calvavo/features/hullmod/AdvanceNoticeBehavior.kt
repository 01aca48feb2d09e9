/*
 * Counts down the lifetime of a failure notice shared with CommandHandler through mutable refs,
 * and removes the notice from the overlay panel once its time runs out.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.features.picker.OverlayBehavior
import calvavo.features.picker.OverlayContext
import calvavo.features.picker.PickerOverlay
import kotlin.jvm.internal.Ref

internal class AdvanceNoticeBehavior(
    private val failureNotice: Ref.ObjectRef<TooltipMakerAPI?>,
    private val failureNoticeSeconds: Ref.FloatRef,
    private val thisApply: PickerOverlay,
) : OverlayBehavior {
    override val layer: Int = 10

    override fun advance(context: OverlayContext, amount: Float) {
        // With no notice shown, the remaining seconds are left untouched.
        if (failureNotice.element == null) return
        failureNoticeSeconds.element -= amount
        if (failureNoticeSeconds.element <= 0f) {
            // Removal errors are swallowed and the ref is cleared anyway, so counting stops on the
            // next frame.
            runCatching { failureNotice.element?.let { thisApply.panel.removeComponent(it) } }
            failureNotice.element = null
        }
    }
}
