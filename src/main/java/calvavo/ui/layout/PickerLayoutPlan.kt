/*
 * Holds the arranged rectangle of each picker slot, together with the chrome geometry, dialog
 * height and content bottom. A plan is built by measure. Callers read slots through bounds, which
 * throws when a slot is missing, or through optionalBounds, which returns null.
 * diagnosticConstraints names slots by string id so their geometry can be checked.
 */
package calvavo.ui.layout

import calvavo.diagnostics.ui.UiGeometryConstraint
import calvavo.geometry.LayoutRect

/**
 * Picker form with the arranged bounds of each picker slot.
 */
data class PickerLayoutPlan(
    val chrome: PickerChromeGeometry,
    val slotBounds: Map<PickerSlot, LayoutRect>,
    val dialogHeight: Float,
    val contentBottom: Float,
) {
    /** Full compiler result, if one was retained. */
    internal var resultGeometry: UiGeometryCompilation? = null
        /**
         * Starts as null and only retainResultGeometry can change it.
         */
        private set

    internal fun retainResultGeometry(value: UiGeometryCompilation?) {
        resultGeometry = value
    }

    /**
     * Meant for slots every plan must have: a missing key throws IllegalArgumentException naming
     * the slot.
     */
    fun bounds(slot: PickerSlot): LayoutRect =
        slotBounds[slot] ?: throw IllegalArgumentException("Missing arranged picker slot $slot")

    fun optionalBounds(slot: PickerSlot): LayoutRect? = slotBounds[slot]

    /** Semantic diagnostic constraints for the shared picker slots. */
    fun diagnosticConstraints(includeSourceSidebar: Boolean): List<UiGeometryConstraint> = buildList {
        // The result list is always checked against the plan and the root viewport, whatever the
        // flag is.
        add(UiGeometryConstraint.MatchesPlan("picker.result_list"))
        add(
            UiGeometryConstraint.Inside(
                "picker.result_list",
                "picker.root",
                "outside_root_viewport",
            ),
        )
        // When true, this adds three sidebar checks: it matches the plan, stays inside the root,
        // and does not overlap the result list.
        if (includeSourceSidebar) {
            add(UiGeometryConstraint.MatchesPlan("picker.source_sidebar"))
            add(
                UiGeometryConstraint.Inside(
                    "picker.source_sidebar",
                    "picker.root",
                    "outside_root_viewport",
                ),
            )
            add(
                UiGeometryConstraint.NoOverlap(
                    "picker.source_sidebar",
                    "picker.result_list",
                ),
            )
        }
    }

    val toolbarBounds: LayoutRect get() = bounds(PickerSlot.TOOLBAR)
    val headerBounds: LayoutRect get() = bounds(PickerSlot.RESULT_HEADER)
    /**
     * Fixed filters and rail may be absent, so these return null instead of throwing.
     */
    val fixedBounds: LayoutRect? get() = optionalBounds(PickerSlot.FIXED_FILTERS)
    val listBounds: LayoutRect get() = bounds(PickerSlot.RESULT_LIST)
    val railBounds: LayoutRect? get() = optionalBounds(PickerSlot.RAIL)
    val inspectorBounds: LayoutRect get() = bounds(PickerSlot.DETAIL_OVERLAY)

    companion object {
        // Does no work itself and passes every argument in the same order to
        // PickerOuterLayout.compile.
        fun measure(
            context: PickerMeasureContext,
            spec: PickerLayoutSpec,
            chrome: PickerChromeGeometry,
            toolbar: PickerToolbarGeometry,
            left: Float,
            bodyTop: Float,
            nativeReservedHeight: Float,
            headerHeight: Float,
            headerGap: Float,
            fixedHeight: Float?,
            outerInsets: Float,
            maximum: Boolean,
        ): PickerLayoutPlan = PickerOuterLayout.compile(
            context,
            spec,
            chrome,
            toolbar,
            left,
            bodyTop,
            nativeReservedHeight,
            headerHeight,
            headerGap,
            fixedHeight,
            outerInsets,
            maximum,
        )
    }
}
