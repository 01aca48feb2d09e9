/*
 * Deferred action that passes its captured header values to WeaponPickerLayout.publishHeader when
 * invoked.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.ui.layout.PickerResultRhythm

/**
 * The Ref holders are shared with the creator, so the publish uses whatever host and origin they
 * hold at invoke time.
 */
class HeaderPublisher(
    val matches: Int,
    val headerCells: PickerResultRhythm.HeaderCells,
    val heading: Float,
    val controlHost: Ref.ObjectRef<UIPanelAPI>,
    val hostOffsetX: Float,
    val controlOriginX: Ref.FloatRef,
    val hostOffsetY: Float,
    val controlOriginY: Ref.FloatRef
) : () -> Unit {
    override fun invoke() {
        WeaponPickerLayout.publishHeader(matches, headerCells, heading, controlHost, hostOffsetX, controlOriginX, hostOffsetY, controlOriginY)
    }
}
