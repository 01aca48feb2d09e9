/*
 * Describes a picker layout through enum choices, an ordered slot list and a layout tree, and
 * checks at construction that the slot list is consistent. Most getters look up a node under
 * tree.root by slot and read its children or style, so the tree must hold the toolbar and
 * result-list nodes or requireNotNull throws. Filter groups come from flattening Slot nodes under
 * a container node, and group and damageInResultHeader build on that.
 */
package calvavo.ui.layout

data class PickerLayoutSpec(
    val id: String,
    val forceSingleColumn: Boolean,
    val railSide: RailSide,
    val railVisibility: RailVisibility,
    val filterPlacement: FilterPlacement,
    val toolbarScope: ToolbarScope,
    val filterComposition: FilterComposition,
    val resultWidthProfile: ResultWidthProfile,
    val slots: List<PickerSlot>,
    val tree: PickerLayoutTree,
) {
    val sourceIsToggle: Boolean get() = railVisibility == RailVisibility.TOGGLE
    val filtersAboveResults: Boolean get() = filterPlacement == FilterPlacement.ABOVE_RESULTS
    val toolbarResultsOnly: Boolean get() = toolbarScope == ToolbarScope.RESULTS
    val toolbarFirstRowFull: Boolean get() = toolbarScope == ToolbarScope.FIRST_ROW_FULL
    /**
     * Every child of the toolbar node must be a Slot with a non-null span: any other node fails
     * the cast and a missing span fails requireNotNull.
     */
    val toolbarRows: List<Pair<PickerSlot, ToolbarSpan>> get() =
        requireNotNull(findSlot(tree.root, PickerSlot.TOOLBAR)).children.map {
            val row = it as LayoutConfigNode.Slot
            row.slot to requireNotNull(row.span)
        }
    /**
     * Siblings of the result list keep their tree order, and only the three result-flow slots are
     * kept, so other slots and non-Slot nodes drop out.
     */
    val resultFlowSlots: List<PickerSlot> get() =
        requireNotNull(findParent(tree.root, PickerSlot.RESULT_LIST)).children.mapNotNull { node ->
            (node as? LayoutConfigNode.Slot)?.slot
        }.filter {
            it == PickerSlot.FIXED_FILTERS ||
                it == PickerSlot.RESULT_HEADER ||
                it == PickerSlot.RESULT_LIST
        }
    val usesAltComposition: Boolean get() = filterComposition == FilterComposition.ALT_SINGLE_COLUMN
    val railSize: LayoutStyleSpec? get() = findSlot(tree.root, PickerSlot.RAIL)?.style

    init {
        require(slots.distinct().size == slots.size) { "Picker slots must be unique" }
        require(
            slots.containsAll(
                listOf(
                    PickerSlot.TOOLBAR,
                    PickerSlot.RESULT_HEADER,
                    PickerSlot.RESULT_LIST,
                    PickerSlot.RAIL,
                    PickerSlot.DETAIL_OVERLAY,
                )
            )
        )
        // FIXED_FILTERS must be present exactly when filters sit above the results, so
        // ABOVE_RESULTS without that slot throws, and so does the slot with any other placement.
        require(slots.contains(PickerSlot.FIXED_FILTERS) ==
            (filterPlacement == FilterPlacement.ABOVE_RESULTS))
        if (slots.contains(PickerSlot.FIXED_FILTERS)) {
            require(slots.indexOf(PickerSlot.FIXED_FILTERS) <
                slots.indexOf(PickerSlot.RESULT_HEADER))
        }
        // Both slots are guaranteed by the containsAll check above, so neither index here is -1.
        require(slots.indexOf(PickerSlot.RESULT_HEADER) <
            slots.indexOf(PickerSlot.RESULT_LIST))
    }

    /**
     * With ALWAYS the open flag is ignored; any other visibility follows open.
     */
    fun railVisible(open: Boolean): Boolean = railVisibility == RailVisibility.ALWAYS || open
    /**
     * A container missing from the tree yields an empty list, not an error.
     */
    fun filterGroups(container: PickerSlot): List<PickerFilterGroup> =
        findSlot(tree.root, container)?.children.orEmpty().flatMap(::collectFilterGroups)
    /**
     * Containers are searched in this order, so a slot found under both FIXED_FILTERS and RAIL
     * resolves to the FIXED_FILTERS group.
     */
    fun group(slot: PickerSlot): PickerFilterGroup? =
        listOf(PickerSlot.FIXED_FILTERS, PickerSlot.RAIL, PickerSlot.RESULT_HEADER)
            .asSequence()
            .flatMap { container -> filterGroups(container).asSequence() }
            .firstOrNull { group -> group.slot == slot }
    fun combines(first: PickerSlot, second: PickerSlot): Boolean =
        visitForCombines(first, second, tree.root)
    /**
     * For example bodyTop 100, nativeFilterHeight 40 and gap 8 give 148 when filters are not above
     * the results, and 100 when they are; negative inputs count as 0.
     */
    fun resultHeaderTop(
        bodyTop: Float,
        nativeFilterHeight: Float = 0f,
        gap: Float = 0f,
    ): Float = bodyTop + if (filtersAboveResults) 0f else
        nativeFilterHeight.coerceAtLeast(0f) + gap.coerceAtLeast(0f)
    val damageInResultHeader: Boolean get() =
        filterGroups(PickerSlot.RESULT_HEADER).any { group ->
            group.slot == PickerSlot.DAMAGE_TYPE
        }

    /**
     * A Slot node becomes one group and its children are not visited; any other node is only a
     * path to deeper slots.
     */
    private fun collectFilterGroups(node: LayoutConfigNode): List<PickerFilterGroup> =
        if (node is LayoutConfigNode.Slot) {
            listOf(PickerFilterGroup(node.slot, node.columns, node.heading,
                node.dividerBefore, node.filterLayout, node.propertyPresentation, node.shortTitles))
        } else {
            node.children.flatMap(::collectFilterGroups)
        }

    // True if some row in the subtree has exactly [first, second] as its direct slot children.
    private fun visitForCombines(
        first: PickerSlot,
        second: PickerSlot,
        node: LayoutConfigNode,
    ): Boolean {
        // Non-Slot children are dropped before comparing, and order matters, so a row holding
        // [second, first] does not match.
        val rowMatches = node is LayoutConfigNode.Row &&
            node.children.mapNotNull { (it as? LayoutConfigNode.Slot)?.slot } ==
            listOf(first, second)
        if (rowMatches) return true
        return node.children.any { child -> visitForCombines(first, second, child) }
    }

}
