/*
 * Builds the target-test setup form as a column of layout nodes and returns it with its total
 * height and the ids of every content pane it placed. The form is assembled top to bottom in one
 * mutable child list: plain section headings go straight in, and the `choices` helper lays out
 * each group of options as a grid. Which sections appear depends on the profile, target, mount,
 * saturation, count-mode, editing and AI-moving flags. Every pane goes through `leaf`, so the
 * returned id set lists all external panes in the order they were added.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

internal object TargetTestSetupFormView {
    /**
     * Throws IllegalArgumentException from `choices` when `width` is below the minimum width an
     * option group needs.
     */
    fun describe(
        width: Float,
        metrics: ResponsiveMetrics,
        targets: List<String>,
        profile: TargetTestProfile = TargetTestProfile.SUSTAINED,
        target: TargetTestTarget = TargetTestTarget.STRUCTURE,
        hasMount: Boolean = true,
        saturation: Boolean = false,
        airCountMode: Boolean = true,
        customEditing: Boolean = false,
        labelMinimumWidth: Float = 120f,
        aiMoving: Boolean = false,
        optionMinimumWidth: Float = 0f,
        optionWidths: Map<String, Float> = emptyMap(),
    ): TargetTestSetupForm {
        // An insertion-ordered set, so ids come back in form order and a repeated id is kept once;
        // spacers and rows never enter it.
        val expected = linkedSetOf<String>()
        val row = mutableListOf<UiNode>()
        // Creates an external pane whose preferred and minimum heights are both pinned to
        // `height`, and records its id. A caller-supplied style replaces the default, so it loses
        // flexGrow unless it sets it itself.
        fun leaf(
            id: String,
            height: Float,
            style: UiNodeStyle = UiNodeStyle(grow = 1f),
        ): UiNode.External {
            val node = UiNodes.external(
                key = id,
                bindingId = id,
                contentRevision = 0L,
                mode = UiContentMode.PREPARED,
                style = style.copy(
                    preferredHeight = height,
                    minHeight = height,
                ),
            )
            expected += id
            return node
        }
        // Appends one grid of options to the form: an optional heading, then one row per chunk of
        // at most `columns` ids.
        fun choices(
            id: String,
            ids: List<String>,
            maximum: Int,
            title: String? = null,
            cards: Boolean = false,
        ) {
            val gap = TargetTestSpacing.contentGap
            // Cards use a fixed catalog or card width. Plain controls take the largest of the
            // control height, `optionMinimumWidth` (for "categories" only) and the widest measured
            // width in `optionWidths`, where an unmeasured option counts as 0.
            val minimum = if (cards && profile.airDefense) {
                TargetTestSpacing.catalogItemMinimumWidth
            } else if (cards) {
                TargetTestSpacing.cardMinimumWidth(metrics, withValues = true)
            } else {
                maxOf(
                    TargetTestSpacing.controlHeight(metrics),
                    if (id == "categories") optionMinimumWidth else 0f,
                    ids.maxOfOrNull { optionWidths[it] ?: 0f } ?: 0f,
                )
            }
            // Aborts the whole form rather than letting a single option overflow the available
            // width.
            require(width >= minimum) { "$id:option_minimum_unavailable" }
            // The label sits beside the options only if a label, a gap and one option all fit.
            // With the default 120 label, a gap of 8 and an option of 96, this needs a width of at
            // least 224. Otherwise the title becomes a separate heading row above the grid.
            val inline = title != null && width >= labelMinimumWidth + gap + minimum
            val labelWidth = if (inline) labelMinimumWidth else 0f
            if (title != null && !inline) {
                row += leaf(title, LayoutDefinitions.sectionHeadingHeight)
            }
            val availableWidth = width - if (inline) labelWidth + gap else 0f
            // Counts how many options of width `minimum` fit when each one after the first adds a
            // gap, clamped to 1..maximum. For example, 400 available, gap 8 and minimum 96 gives
            // 408 / 104 = 3.92, so 3 columns.
            val columns = ((availableWidth + gap) / (minimum + gap)).toInt()
                .coerceAtLeast(1).coerceAtMost(maximum)
            // A card is a heading, a body and three content gaps tall; a plain option is one
            // control height.
            val itemHeight = when {
                cards && profile.airDefense -> TargetTestSpacing.catalogItemHeight
                cards -> LayoutDefinitions.sectionHeadingHeight +
                    TargetTestSpacing.cardBodyHeight +
                    TargetTestSpacing.contentGap * 3f
                else -> TargetTestSpacing.controlHeight(metrics)
            }
            // Only the first row shows the inline label. Later rows get an equally wide spacer, so
            // their options stay aligned under the first row's.
            ids.chunked(columns).forEachIndexed { index, group ->
                val items = mutableListOf<UiNode>()
                if (inline) {
                    items += if (index == 0) {
                        leaf(
                            title!!,
                            TargetTestSpacing.controlHeight(metrics),
                            UiNodeStyle(preferredWidth = labelWidth, minWidth = labelWidth),
                        )
                    } else {
                        UiNodes.spacer(
                            key = "label-space-$id-$index",
                            style = UiNodeStyle(
                                preferredWidth = labelWidth,
                                minWidth = labelWidth,
                                preferredHeight = TargetTestSpacing.controlHeight(metrics),
                            ),
                        )
                    }
                }
                items += group.map { child ->
                    leaf(child, itemHeight)
                }
                // Pads a short last row with growing spacers, so its options keep the same width
                // as those in full rows.
                repeat(columns - group.size) { slot ->
                    items += UiNodes.spacer(
                        key = "empty-$id-$index-$slot",
                        style = UiNodeStyle(
                            preferredHeight = itemHeight,
                            grow = 1f,
                        ),
                    )
                }
                row += UiNodes.row(
                    key = "$id-row-$index",
                    children = items,
                    style = UiNodeStyle(
                        preferredHeight = itemHeight,
                        minHeight = itemHeight,
                        gap = gap,
                    ),
                )
            }
        }

        // When editing is on, the custom editor is the form's first child, above the scenario
        // heading.
        if (customEditing) row += leaf("custom-editor", LayoutDefinitions.targetTestEditorHeight)
        row += leaf("scenario-title", LayoutDefinitions.sectionHeadingHeight)
        choices(
            "categories",
            TargetTestScenarioGroups.categories.map { (kind, _) -> "category-$kind" },
            maximum = 4,
        )
        TargetTestScenarioGroups.visibleGroups(profile).forEach { (groupKey, presets) ->
            row += leaf(groupKey, LayoutDefinitions.sectionHeadingHeight)
            // Only the first custom slot belonging to this group is used. Its browse option goes
            // after the group's presets.
            val customSlot = TargetTestScenarioGroups.customSlots(profile)
                .firstOrNull { TargetTestScenarioGroups.slotGroup(it) == groupKey }
            choices(
                groupKey,
                presets.map { preset -> "profile-${preset.name}" } +
                    listOfNotNull(customSlot?.let { "browse-target-${it.name}" }),
                maximum = if (profile.airDefense) {
                    LayoutDefinitions.targetTestAirPresetColumns
                } else {
                    LayoutDefinitions.targetTestShipPresetColumns
                },
                cards = true,
            )
        }
        if (profile.moving) {
            row += leaf("flyby-hull-title", LayoutDefinitions.sectionHeadingHeight)
            choices(
                "flyby-hulls",
                TargetTestSettings.FLYBY_HULLS.map { hull -> "flyby-hull-${hull.name}" } +
                    "browse-moving-ship",
                maximum = 4,
                cards = true,
            )
        }
        row += leaf("conditions-title", LayoutDefinitions.sectionHeadingHeight)
        // Target choices appear only for the SUSTAINED profile. The armor and efficiency sections
        // below also need SUSTAINED plus a non-structure target or a shield target.
        if (profile == TargetTestProfile.SUSTAINED) {
            choices(
                "targets",
                targets.map { "target-$it" },
                maximum = 3,
                title = "target-title",
            )
        }
        // The shield control appears only for non-air profiles other than SUSTAINED. The
        // target-system control depends on the profile. With neither, the control row is omitted.
        val targetControls = listOfNotNull(
            "ship-shield".takeIf { !profile.airDefense && profile != TargetTestProfile.SUSTAINED },
            "target-system".takeIf { profile.supportsTargetSystem },
        )
        if (targetControls.isNotEmpty()) {
            choices(
                "target-controls",
                targetControls,
                maximum = 2,
            )
        }
        if (profile == TargetTestProfile.SUSTAINED && target != TargetTestTarget.STRUCTURE) {
            choices(
                "armor",
                TargetTestSettings.ARMOR_PRESETS.map { armor -> "armor-${armor.toInt()}" } +
                    "custom-armor",
                maximum = 4,
                title = "armor-title",
            )
        }
        if (profile == TargetTestProfile.SUSTAINED && target == TargetTestTarget.SHIELD) {
            choices(
                "efficiency",
                TargetTestSettings.EFFICIENCY_PRESETS.map { value -> "efficiency-$value" } +
                    "custom-efficiency",
                maximum = 4,
                title = "efficiency-title",
            )
        }
        if (profile.moving) {
            choices(
                "trajectories",
                TargetTestTrajectory.available.map { kind -> "trajectory-${kind.name}" },
                maximum = 4,
                title = "trajectory-title",
            )
            // When the moving ship is AI-driven, the speed choices are left out.
            if (!aiMoving) {
                choices(
                    "speed",
                    listOf(0, 200, 400, 600).map { value -> "speed-$value" } +
                        "custom-speed",
                    maximum = 4,
                    title = "speed-title",
                )
            }
        }
        if (profile.airDefense) {
            row += leaf("air-title", LayoutDefinitions.sectionHeadingHeight)
            choices(
                id = "air-scale",
                ids = listOf("saturation") + listOfNotNull(
                    "custom-waves".takeIf { profile.wing == null && saturation },
                ),
                maximum = 2,
                title = "air-scale-title",
            )
            choices(
                "angles",
                TargetTestAttackAngle.entries.map { angle -> "angle-${angle.name}" },
                maximum = 4,
                title = "angle-title",
            )
        }
        choices(
            "distances",
            TargetTestProfile.DISTANCES.map { value -> "distance-${value.toInt()}" } +
                "custom-distance",
            maximum = 4,
            title = "distance-title",
        )
        row += leaf("fire-title", LayoutDefinitions.sectionHeadingHeight)
        choices(
            "fire-controls",
            listOfNotNull("original-mount".takeIf { hasMount }) + "player-control",
            maximum = 2,
        )
        row += leaf("stop-title", LayoutDefinitions.sectionHeadingHeight)
        if (profile.airDefense) {
            choices(
                "air-end",
                listOf("air-count-mode"),
                maximum = 1,
                title = "air-mode-title",
            )
        }
        // Durations are hidden only for an air-defense profile in count mode that has a wing or
        // uses saturation.
        if (!profile.airDefense || !airCountMode || (profile.wing == null && !saturation)) {
            choices(
                "durations",
                listOf("duration-5", "duration-10", "duration-20") +
                    if (profile.airDefense && airCountMode) "custom-count" else "custom-duration",
                maximum = 4,
                title = "duration-title",
            )
        }
        // Tail observation is offered everywhere except air-defense count mode.
        if (!profile.airDefense || !airCountMode) {
            choices(
                "tail-observation",
                listOf("tail"),
                maximum = 1,
                title = "tail-title",
            )
        }

        // Height is the sum of the children's preferred heights plus one gap between each pair.
        // For example, 40, 40 and 100 with a gap of 8 gives 180 + 16 = 196. The sum is taken in
        // Double and then converted back to Float.
        val contentHeight = row.sumOf { child -> child.style.preferredHeight.toDouble() }.toFloat() +
            TargetTestSpacing.contentGap * (row.size - 1).coerceAtLeast(0).toFloat()
        return TargetTestSetupForm(
            root = UiNodes.column(
                key = "setup-form",
                children = row,
                style = UiNodeStyle(
                    preferredHeight = contentHeight,
                    minHeight = contentHeight,
                    gap = TargetTestSpacing.contentGap,
                ),
            ),
            height = contentHeight,
            keys = expected,
        )
    }
}
