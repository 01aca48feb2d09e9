/*
 * Wraps the search actions publish step as a no-argument callback so it can be stored and run
 * later. Every input is captured at construction and forwarded unchanged to
 * WeaponPickerLayout.publishSearchActions. The Ref parameters are passed as boxes, so the call
 * sees whatever host, origin and callbacks they hold when it runs. If a PrepareControlPublisher
 * shares the same refs, those can be its temporary values.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.PickerLayoutSpec

internal class PublishSearchActionsRef(
    private val layout: PickerLayoutSpec,
    private val searchControls: List<LayoutRect>,
    private val row: Float,
    private val sourceText: String,
    private val state: WeaponState,
    private val controlHost: Ref.ObjectRef<UIPanelAPI>,
    private val frame: NativePicker.Frame,
    private val picker: UIPanelAPI,
    private val controlQualification: Ref.ObjectRef<() -> Boolean>,
    private val controlContentActive: Ref.ObjectRef<() -> Boolean>,
    private val clearText: String,
    private val session: PickerIntegration.Session,
    private val preparedControls: Ref.ObjectRef<List<UiContentLease>>,
    private val hostOffsetX: Float,
    private val controlOriginX: Ref.FloatRef,
    private val hostOffsetY: Float,
    private val controlOriginY: Ref.FloatRef
) : () -> Unit {
    /**
     * Each invocation repeats the publish with the same captured arguments, and nothing is kept
     * between calls.
     */
    override fun invoke() {
        WeaponPickerLayout.publishSearchActions(
            layout,
            searchControls,
            row,
            sourceText,
            state,
            controlHost,
            frame,
            picker,
            controlQualification,
            controlContentActive,
            clearText,
            session,
            preparedControls,
            hostOffsetX,
            controlOriginX,
            hostOffsetY,
            controlOriginY
        )
    }
}
