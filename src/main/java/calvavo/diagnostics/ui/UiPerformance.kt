/*
 * Times UI work and hands the samples to a shared aggregation collector, which reports them
 * through the diagnostic log under the "ui_performance" namespace. Callers wrap a block in
 * measure, measureRows or measurePickerPort, naming an owner, a panel and an Operation. Each
 * wrapper returns the block's result unchanged. When the performanceStatistics setting is off, the
 * row and picker-port variants run the block directly and skip all extra work. flush and reset
 * pass straight to the same single collector, so every caller shares one set of pending samples.
 */
package calvavo.diagnostics.ui

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.PerformanceAggregation
import calvavo.diagnostics.RFDebugLog

/**
 * A singleton, so every caller feeds the one private collector, and flush or reset affect samples
 * from all panels at once.
 */
object UiPerformance {
    /**
     * Each constant carries the stable string id that the aggregation layer sees.
     * measurePickerPort builds extra ids at runtime by adding a suffix to the PICKER_PORT_PREPARE
     * id.
     */
    enum class Operation(
        override val id: String,
    ) : PerformanceAggregation.OperationId {
        /**
         * Every id here is the constant's name in lower case, so the log field and the enum
         * constant can be matched by eye. New entries should keep that pattern.
         */
        FILTER_REGION_QUALIFICATION("filter_region_qualification"),
        CATALOG_PREPARE("catalog_prepare"),
        CATALOG_ADVANCE("catalog_advance"),
        CATALOG_INPUT("catalog_input"),
        CATALOG_CHILD_ADVANCE("catalog_child_advance"),
        ORDER_CANDIDATE_SOURCES("order_candidate_sources"),
        ORDER_SEARCH_CONTROL("order_search_control"),
        CATALOG_BUILD("catalog_build"),
        CATALOG_FILTER("catalog_filter"),
        CATALOG_VALUES("catalog_values"),
        CATALOG_VISIBLE_MOUNT("catalog_visible_mount"),
        CATALOG_RENDER("catalog_render"),
        TARGET_CATALOG_ADVANCE("target_catalog_advance"),
        TARGET_CATALOG_BUILD("target_catalog_build"),
        TARGET_CATALOG_CHILD_ADVANCE("target_catalog_child_advance"),
        TARGET_CATALOG_VISIBLE_CHECK("target_catalog_visible_check"),
        TARGET_CATALOG_VISIBLE_MOUNT("target_catalog_visible_mount"),
        TARGET_CATALOG_RENDER("target_catalog_render"),
        TARGET_SHIP_ITEM("target_ship_item"),
        TARGET_SHIP_TOOLTIP("target_ship_tooltip"),
        TARGET_SHIP_THUMBNAIL("target_ship_thumbnail"),
        TARGET_SHIP_TEXT("target_ship_text"),
        TARGET_SHIP_DEPLOYMENT("target_ship_deployment"),
        SIDEBAR_PRESENTATION_PREPARE("sidebar_presentation_prepare"),
        SIDEBAR_VISIBILITY("sidebar_visibility"),
        MODAL_GUARD_SCAN("modal_guard_scan"),
        ORDER_PRESENTATION_RESTORE("order_presentation_restore"),
        FONT_MEASURE("font_measure"),

        PICKER_CONTEXT_SCAN("picker_context_scan"),
        PICKER_BAY_READ("picker_bay_read"),
        ORDER_NATIVE_DISPATCH("order_native_dispatch"),
        PICKER_NATIVE_GEOMETRY("picker_native_geometry"),
        PICKER_NATIVE_NOTIFY("picker_native_notify"),

        ORDER_VIEWPORT_SCROLL_SAVE("order_viewport_scroll_save"),
        ORDER_VIEWPORT_GEOMETRY("order_viewport_geometry"),
        ORDER_VIEWPORT_OUTER_SIZE("order_viewport_outer_size"),
        ORDER_VIEWPORT_OUTER_RECOMPUTE("order_viewport_outer_recompute"),
        ORDER_VIEWPORT_NATIVE_RESIZE("order_viewport_native_resize"),
        ORDER_VIEWPORT_BODY_RECOMPUTE("order_viewport_body_recompute"),
        ORDER_VIEWPORT_INNER_RECOMPUTE("order_viewport_inner_recompute"),
        ORDER_VIEWPORT_SCROLL_RESTORE("order_viewport_scroll_restore"),
        INTEGRATION("integration"),
        FILTER("filter"),
        RENDER_PREPARE("render_prepare"),
        SOURCE_TREE_REBUILD("source_tree_rebuild"),
        SIDEBAR_REBUILD("sidebar_rebuild"),
        ORDER_MEASURE("order_measure"),
        ORDER_SOURCE_ROWS("order_source_rows"),
        ORDER_SOURCE_MOUNT("order_source_mount"),
        ORDER_SOURCE_LAYER("order_source_layer"),
        ORDER_SOURCE_VIEWPORT("order_source_viewport"),
        ORDER_SOURCE_SELECTION("order_source_selection"),
        ORDER_FIXED_CONTROLS("order_fixed_controls"),
        ORDER_SEARCH_SYNC("order_search_sync"),
        ORDER_NATIVE_PRESENTATION("order_native_presentation"),
        ORDER_VIEWPORT("order_viewport"),
        ORDER_RESTORE("order_restore"),
        ORDER_ATTACH("order_attach"),
        DISCOVERY("discovery"),
        DISCOVERY_CHECK("discovery_check"),
        DISCOVERY_SCAN("discovery_scan"),
        ORDER_OWNERSHIP_QUERY("order_ownership_query"),
        ORDER_DISCOVERY_PATH("order_discovery_path"),
        MAINTENANCE("maintenance"),
        CANDIDATE_READ("candidate_read"),
        FILTER_MATCH("filter_match"),
        SORT("sort"),
        NATIVE_REBUILD("native_rebuild"),
        PICKER_LOCAL_REFRESH("picker_local_refresh"),
        PICKER_FRAME_RESTORE("picker_frame_restore"),
        PICKER_MOUNTED_CONTEXT("picker_mounted_context"),
        PICKER_DETAIL_ATTACH("picker_detail_attach"),
        NATIVE_REMOVE("native_remove"),
        NATIVE_REORDER("native_reorder"),
        NATIVE_COMPARE("native_compare"),
        PICKER_CONTROL_PREPARE("picker_control_prepare"),
        PICKER_CONTROL_PUBLISH("picker_control_publish"),
        PICKER_TREE_MOUNT("picker_tree_mount"),
        PICKER_PORT_PREPARE("picker_port_prepare"),
        PICKER_NATIVE_COMMIT("picker_native_commit"),
        HULLMOD_CONTROL_BUILD("hullmod_control_build"),
        HULLMOD_PAGE_PREPARE("hullmod_page_prepare"),
        HULLMOD_CONTROL_PUBLISH("hullmod_control_publish"),
        HULLMOD_TYPE_CONTROLS("hullmod_type_controls"),
        HULLMOD_EDITOR_PREPARE("hullmod_editor_prepare"),
        HULLMOD_ACTION_CONTROLS("hullmod_action_controls"),
        HULLMOD_NUMBERED_CONTROLS("hullmod_numbered_controls"),
        HULLMOD_MODE_CONTROLS("hullmod_mode_controls"),
        HULLMOD_SOURCE_TABS("hullmod_source_tabs"),
        HULLMOD_CONTROL_DIAGNOSTICS("hullmod_control_diagnostics"),
        PICKER_LAYOUT_DIAGNOSTICS("picker_layout_diagnostics"),
        WING_HEADER_READ("wing_header_read"),
        WING_CARRIER_MATCH("wing_carrier_match"),
        WING_INSTALLED_RESOLVE("wing_installed_resolve"),
        WING_BAY_VALIDATE("wing_bay_validate"),
        WING_CONTEXT_ROOTS("wing_context_roots"),
        WING_CARRIER_FALLBACK("wing_carrier_fallback"),
        WING_HOVER_FALLBACK("wing_hover_fallback"),
        WING_ROOT_SCAN("wing_root_scan"),
        WING_TARGETS_READ("wing_targets_read"),
        PICKER_ATTACH("picker_attach"),
        SOURCE_CLASSIFY("source_classify"),
        DECORATION_ATTACH("decoration_attach"),
        EMPTY_DIAGNOSIS("empty_diagnosis"),
        WEAPON_INFORMATION_PREPARE("weapon_information_prepare"),
        WEAPON_INFORMATION_TARGETS("weapon_information_targets"),
        WEAPON_INFORMATION_DECORATE("weapon_information_decorate"),
        ORDER_TAG_MATCH("order_tag_match"),
        ORDER_CANDIDATE_DOCUMENTS("order_candidate_documents"),
        ORDER_PASSIVE_SYNC("order_passive_sync"),
        MOD_SOURCE_ROWS("mod_source_rows"),
        ORDER_FACET_BUILD("order_facet_build"),
        HULLMOD_DIALOG_UPDATE("hullmod_dialog_update"),
        VISIBLE_ROW_SCAN("visible_row_scan"),
        HULLMOD_SOURCE_MEMORY("hullmod_source_memory"),
        HULLMOD_LAYER("hullmod_layer"),
        HULLMOD_TABLE_DISCOVERY("hullmod_table_discovery"),
        HULLMOD_ROW_CHECK("hullmod_row_check"),
        HULLMOD_GROUP_CONTROL("hullmod_group_control"),
        HULLMOD_POSITION("hullmod_position"),
        HULLMOD_TAG_REBUILD("hullmod_tag_rebuild"),
        HULLMOD_COLUMN_GEOMETRY("hullmod_column_geometry"),
        HULLMOD_VIEWPORT_GEOMETRY("hullmod_viewport_geometry"),
        HULLMOD_DIAGNOSTICS("hullmod_diagnostics"),
        HULLMOD_SIDEBAR_ATTACH("hullmod_sidebar_attach"),
        HULLMOD_INITIAL_TABLE_REBUILD("hullmod_initial_table_rebuild"),
        PICKER_INITIAL_ATTACH("picker_initial_attach"),
        PICKER_REATTACH("picker_reattach"),
        PICKER_PREFLIGHT("picker_preflight"),
        PICKER_POSITION("picker_position"),
        PICKER_LAYER("picker_layer"),
        ORDER_INITIAL_ATTACH("order_initial_attach"),
        ORDER_REATTACH("order_reattach"),
        ORDER_BROWSER_UPDATE("order_browser_update"),
        ORDER_POPUP_PREPARE("order_popup_prepare"),
    }

    /**
     * enabled is passed as a lambda rather than a captured Boolean, so the collector can read the
     * current setting whenever it asks instead of the value at construction. The log callback maps
     * the collector's owner and event into RFDebugLog.diagnostic. It fixes category "integration",
     * phase "sample" and result "success" for every record.
     */
    private val collector =
        PerformanceAggregation.Collector(
            enabled = { RefitSettings.performanceStatistics },
            nowNanos = System::nanoTime,
            output = { owner, event, fields ->
                RFDebugLog.diagnostic(
                    feature = "ui_performance",
                    panel = event,
                    lifecycle = RFDebugLog.lifecycle(owner, event),
                    target = "integration",
                    phase = "sample",
                    status = "success",
                    fields = fields,
                )
            },
        )

    /**
     * This is a thin pass-through to the collector. context defaults to an empty map, so callers
     * that have no extra numbers only give owner, panel, operation and block.
     */
    fun <T> measure(
        owner: Any,
        panel: String,
        operation: Operation,
        context: () -> Map<String, Int> = { emptyMap() },
        block: () -> T,
    ): T = collector.measure(owner, panel, operation, context, block = block)

    // Attaches the row count read before and after the block; failed reads are left out.
    fun <T> measureRows(
        owner: Any,
        panel: String,
        operation: Operation,
        count: () -> Int?,
        block: () -> T,
    ): T {
        // Returning early when statistics are off means count is never called, so a costly or
        // failing row count costs nothing in normal use.
        if (!RefitSettings.performanceStatistics) return block()
        // The first count is taken before the block runs. If it throws, before becomes null
        // instead of aborting the measurement or the block.
        val before = runCatching { count() }.getOrNull()
        return measure(
            owner = owner,
            panel = panel,
            operation = operation,
            context = {
                val after = runCatching { count() }.getOrNull()
                buildMap {
                    // Only reads that succeeded become entries. For example, before = 12 and an
                    // after read that throws give {"beforeRows": 12}. Both failing gives an empty
                    // map.
                    before?.let { put("beforeRows", it) }
                    after?.let { put("afterRows", it) }
                }
            },
            block = block,
        )
    }

    /**
     * Measures one picker port under its own operation id, so ports registered under different
     * keys show up as separate entries.
     */
    fun <T> measurePickerPort(
        owner: Any,
        panel: String,
        registeredKey: String,
        block: () -> T,
    ): T {
        // This check skips building the ad-hoc OperationId object entirely when statistics are
        // off.
        if (!RefitSettings.performanceStatistics) return block()
        // A new anonymous OperationId is made on each call, with only the id string derived from
        // the inputs.
        val operation =
            object : PerformanceAggregation.OperationId {
                // For example, a registeredKey of "small" gives the id
                // "picker_port_prepare.small".
                override val id: String = "${Operation.PICKER_PORT_PREPARE.id}.$registeredKey"
            }
        // No context is passed, so the collector's default context applies to these samples.
        return collector.measure(owner, panel, operation, block = block)
    }

    /**
     * A null panel is passed through as is, leaving it to the collector to decide what a missing
     * panel covers for this owner.
     */
    fun flush(
        owner: Any,
        panel: String? = null,
    ) {
        // Any exception from flushing is swallowed, so a failure in the diagnostics path never
        // reaches the UI code that calls flush.
        runCatching { collector.flush(owner, panel = panel) }
    }

    /**
     * Clears the shared collector through the same failure-swallowing wrapper as flush.
     */
    fun reset() {
        // runCatching discards any error, so a reset that fails leaves no trace and does not
        // throw.
        runCatching { collector.reset() }
    }
}
