/*
 * Turns a preset name and picker kind into a PickerLayoutSpec: the registry supplies the layout
 * tree, then the tree helpers derive every flag. Whether a FIXED_FILTERS slot exists drives rail
 * visibility, filter placement, filter composition and result width together.
 */
package calvavo.ui.layout

object PickerLayoutSpecs {
    fun resolve(kind: PickerKind, preset: String): PickerLayoutSpec {
        val tree = LayoutSchemaRegistry.resolve(preset, kind)
        return fromTree(kind, preset, tree)
    }

    fun fromTree(kind: PickerKind, preset: String, tree: PickerLayoutTree): PickerLayoutSpec {
        // Trims and uppercases the preset, so " compact " becomes "COMPACT"; any unrecognised
        // value falls back to "NORMAL".
        val id = preset.trim().uppercase().takeIf { it in setOf("NORMAL", "COMPACT", "ALTSTYLE", "USER") } ?: "NORMAL"
        val fixed = findSlot(tree.root, PickerSlot.FIXED_FILTERS) != null
        // LEFT is the default when no Row holds both the rail and the result list.
        val side = findRailSide(tree.root) ?: RailSide.LEFT
        // Keeps only the six known slots in tree order; distinct drops repeats and keeps their
        // first position.
        val slots = flattenSlots(tree.root).filter {
            it in setOf(
                PickerSlot.TOOLBAR,
                PickerSlot.FIXED_FILTERS,
                PickerSlot.RESULT_HEADER,
                PickerSlot.RESULT_LIST,
                PickerSlot.RAIL,
                PickerSlot.DETAIL_OVERLAY,
            )
        }.distinct()
        // The tree must contain a TOOLBAR slot whose children each carry a span, otherwise this
        // throws.
        val toolbar = requireNotNull(findSlot(tree.root, PickerSlot.TOOLBAR))
        val spans = toolbar.children.map { requireNotNull((it as LayoutConfigNode.Slot).span) }
        return PickerLayoutSpec(
            id = id,
            forceSingleColumn = fixed,
            railSide = side,
            railVisibility = if (fixed) RailVisibility.TOGGLE else RailVisibility.ALWAYS,
            filterPlacement = if (fixed) FilterPlacement.ABOVE_RESULTS else FilterPlacement.RAIL,
            toolbarScope = when {
                // A toolbar with no children satisfies the first all check, so it yields RESULTS.
                spans.all { it == ToolbarSpan.RESULTS } -> ToolbarScope.RESULTS
                spans.all { it == ToolbarSpan.CHROME } -> ToolbarScope.FULL_CHROME
                else -> ToolbarScope.FIRST_ROW_FULL
            },
            filterComposition = if (fixed) FilterComposition.ALT_SINGLE_COLUMN else FilterComposition.STANDARD,
            resultWidthProfile = if (fixed) ResultWidthProfile.ALTSTYLE else ResultWidthProfile.DEFAULT,
            slots = slots,
            tree = tree,
        )
    }
}
