/*
 * Attaches the weapon picker's row decorations to a prepared UI surface and returns the lease that
 * owns them. The class works as a function from a preparation context to a lease. Invoking it
 * attaches an overlay sized to the context budget, and the overlay's callback decorates every
 * precomputed row and captures the lease. When UI diagnostics are enabled, it then logs several
 * records about similarity, upgrade marks, favorite markers and extra mechanisms. The lease must
 * be set by the time attachOverlay returns, or the final check throws.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.details.WeaponInformationContent
import calvavo.features.details.WeaponSimilarity
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getWidth
import calvavo.ui.layout.LayoutDefinitions

/**
 * All constructor values are computed before invocation. boundaryIndex, similarityBatch,
 * groupedRows and upgradeExtractions are read only by the diagnostic records, while the others
 * also feed row decoration.
 */
internal class WeaponDecorationsLease(
    private val frame: NativePicker.Frame,
    private val reference: WeaponSpecAPI?,
    private val rows: List<WeaponDecorations.WeaponRow>,
    private val upgradeExtractions: Ref.IntRef,
    private val boundaryIndex: Int?,
    private val similarityBatch: WeaponSimilarity.Batch?,
    private val groupedRows: Int,
    private val scale: Float,
    private val slot: String?,
    private val state: WeaponState,
    private val similarityBoundary: UIComponentAPI?,
    private val columns: Int,
    private val groupSets: List<Set<String>>
) : (UiContentPreparation) -> UiContentLease {
    /**
     * lease and themeRenderDumped are locals captured by the lambdas below, so each invocation
     * starts with no lease and an unset first-render flag.
     */
    override fun invoke(context: UiContentPreparation): UiContentLease {
        val surface = context.surface
        // A bound function reference rather than a value, so qualification is re-evaluated
        // whenever it is called, including the call in the badge diagnostics.
        val qualified = context::isQualified
        var lease: UiContentLease? = null
        var themeRenderDumped = false
        // renderEpoch is passed as a lambda, so the overlay reads the context's current epoch each
        // time instead of a value fixed at attach time.
        val overlay = attachOverlay(
            surface,
            context.budget.width,
            context.budget.height,
            qualified,
            { context.renderEpoch },
            { panel, contentLease ->
                // The overlay hands back the lease that owns the row decorations.
                lease = contentLease
                // decorateRows gets the overlay panel and every row, and its trailing lambda acts
                // as a one-shot flag shared across all calls within this invocation.
                WeaponDecorations.decorateRows(
                    panel,
                    rows,
                    frame,
                    state,
                    slot,
                    reference,
                    scale,
                    similarityBoundary,
                    columns,
                    groupSets
                ) {
                    // The first call returns true and every later call returns false, because the
                    // flag is set before returning.
                    val firstRender = !themeRenderDumped
                    themeRenderDumped = true
                    firstRender
                }
            }
        )
        // Pins the overlay to the surface's top-left corner, so the geometry logged in the
        // favorite record reflects this position.
        overlay.position.inTL(0.0f, 0.0f)
        // A missing similarity reference marks the record as skipped with a reason, but the counts
        // are still logged.
        if (RefitSettings.dumpUiDiagnostics) {
            val lifecycleId = RFDebugLog.lifecycle(frame.dialog, "weapon")
            val resultState = if (reference == null) "skipped" else "success"
            val resultReason = if (reference == null) "no_similarity_reference" else null
            val pairs = mutableMapOf<String, Any?>()
            pairs["referenceId"] = reference?.weaponId
            pairs["itemCount"] = rows.size
            pairs["similarCount"] = rows.count { it.similar }
            // Reads the counter's current element, so it reports extractions accumulated before
            // this invocation.
            pairs["featureExtractions"] = upgradeExtractions.element
            pairs["similarityBoundaryRow"] = boundaryIndex
            pairs["markedCount"] = rows.count { it.upgrade.marked }
            pairs["analysisCount"] = rows.count { it.upgrade.analysisAvailable }
            pairs["analysisChangeCount"] = rows.sumOf { it.upgrade.analysisChanges.size }
            pairs["missileAnalysisCount"] = rows.count { it.upgrade.missileAnalysis }
            pairs["contextChangeCount"] = rows.sumOf { it.upgrade.contextChanges.size }
            pairs["analysisScope"] = "all_similar_known_same_basis"
            pairs["similarityAdmission"] = "typed_damage_pd_range_then_role_or_numeric_or_missile_role"
            // Falls back to zero extractions, and null profile and reasons, when no similarity
            // batch exists.
            pairs["similarityExtractions"] = similarityBatch?.extractionCount ?: 0
            pairs["similarityReferenceProfile"] = similarityBatch?.referenceProfile?.let { profile ->
                mapOf("type" to profile.type, "category" to profile.category, "beam" to profile.beam, "damage" to profile.damage, "dps" to profile.dps, "damagePerShot" to profile.shot)
            }
            // Counts similarity matches per reason key. For example, three matches sharing one key
            // produce a single entry with the value 3.
            pairs["similarityReasons"] = similarityBatch?.matches?.values?.groupingBy { it.reason.key }?.eachCount()
            pairs["informationFormatting"] = "on_tooltip_or_alt_open"
            pairs["markedByMode"] = rows.filter { it.upgrade.marked }.groupingBy { it.upgrade.state.key }.eachCount()
            pairs["outcomes"] = rows.groupingBy { it.outcome.key }.eachCount()
            pairs["scriptsCompared"] = false
            pairs["changesSorting"] = false
            pairs["marker"] = "comparison-dependent"
            pairs["markedSampleLimit"] = 16
            // The sequence stops after 16 marked rows are found, which keeps the sample in line
            // with markedSampleLimit.
            pairs["marked"] = rows.asSequence()
                    .filter { it.upgrade.marked }.take(16)
                .map { mapOf("name" to it.spec.weaponName, "state" to it.upgrade.state.key, "basis" to it.upgrade.basis, "contextChanges" to it.upgrade.contextChanges) }.toList()
            RFDebugLog.diagnostic("weapon_possible_upgrade", "weapon", lifecycleId, "result_item", "attach", resultState, resultReason, pairs)
        }
        if (RefitSettings.dumpUiDiagnostics) {
            // qualified() is evaluated here, after the overlay has been attached, so it records
            // qualification at logging time.
            RFDebugLog.diagnostic("item_group_badge", "weapon", RFDebugLog.lifecycle(frame.dialog, "weapon"), "result_item", "attach", "success", null, buildMap {
                put("assembly", "shared-ui-tree")
                put("portKey", "picker.weapon.rows")
                put("inputOwner", "page-port")
                put("qualified", qualified())
                put("pauseOwner", "content-lease")
                put("groupedRows", groupedRows)
                put("itemCount", rows.size)
                put("placement", "row_top_right_before_information")
                // The reserve is the badge size at this scale plus the scaled gap, so both parts
                // grow together with scale.
                put("informationReserve", WeaponUpgradeBadge.size(scale) + LayoutDefinitions.pickerUpgradeMarkGap * scale)
                put("viewportClipped", true)
            })
        }
        if (RefitSettings.dumpUiDiagnostics) {
            val lifecycleId = RFDebugLog.lifecycle(frame.dialog, "weapon")
            // The favorite record is marked skipped when no slot is known, though favorite counts
            // are still logged.
            val resultState = if (slot == null) "skipped" else "success"
            val resultReason = if (slot == null) "slot_unavailable" else null
            val pairs = linkedMapOf<String, Any?>()
            pairs["style"] = "left_edge_centered_rail"
            pairs["favoriteCount"] = state.favoriteWeaponIds.size
            pairs["itemCount"] = rows.size
            pairs["markInset"] = LayoutDefinitions.pickerFavoriteMarkInset * scale
            pairs["markWidth"] = LayoutDefinitions.pickerFavoriteMarkWidth * scale
            pairs["markHeightRatio"] = LayoutDefinitions.pickerFavoriteMarkHeightRatio
            // The outline width never drops below 1. A scale of 0.8 gives 1.0, and a scale of 1.5
            // gives 1.5.
            pairs["outlineWidth"] = scale.coerceAtLeast(1.0f)
            pairs["outlineAlpha"] = LayoutDefinitions.pickerFavoriteMarkOutlineAlpha
            pairs["rowTintAlpha"] = LayoutDefinitions.pickerFavoriteRowTintAlpha
            pairs["rowHoverTintAlpha"] = LayoutDefinitions.pickerFavoriteRowHoverTintAlpha
            pairs["rowEdgeAlpha"] = LayoutDefinitions.pickerFavoriteRowEdgeAlpha
            pairs["interaction"] = "shift_left_click_row"
            // Left, bottom, width and height are read after positioning, so they reflect the
            // placed overlay.
            pairs["overlay"] = listOf(overlay.getLeft(), overlay.getBottom(), overlay.getWidth(), overlay.getHeight())
            RFDebugLog.diagnostic("weapon_favorite_marker", "weapon", lifecycleId, "result_item", "attach", resultState, resultReason, pairs)
        }
        if (RefitSettings.dumpUiDiagnostics) {
            val diagnosticLifecycle = RFDebugLog.lifecycle(frame.dialog, "weapon")
            val styleDiagnostics = mutableMapOf<String, Any?>()
            styleDiagnostics["count"] = rows.count { it.extraMechanisms.isNotEmpty() }
            styleDiagnostics["marker"] = "comparison-dependent"
            // mapNotNull drops rows without a marker, so markerCounts covers only marked rows,
            // while count covers every row with any extra mechanism.
            styleDiagnostics["markerCounts"] = rows.mapNotNull {
                WeaponInformationContent.marker(it.upgrade, it.extraMechanisms)
            }.groupingBy { it }.eachCount()
            styleDiagnostics["informationCount"] = rows.count {
                WeaponUpgradeBadge.hasInformation(it.upgrade, it.extraMechanisms)
            }
            styleDiagnostics["rightInset"] = LayoutDefinitions.pickerUpgradeMarkGap * scale
            styleDiagnostics["placement"] = "row_top_right"
            styleDiagnostics["viewportClipped"] = true

            RFDebugLog.diagnostic(
                "weapon_extra_mechanism",
                "weapon",
                diagnosticLifecycle,
                "result_item",
                "attach",
                "success",
                null,
                styleDiagnostics
            )
        }
        // Throws IllegalStateException if the overlay callback never assigned a lease during
        // attachOverlay.
        return checkNotNull(lease)
    }
}
