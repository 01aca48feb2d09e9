/*
 * Gathers every weapon cell in the native picker list, works out its similarity to the current
 * reference weapon and its upgrade data once, and then registers a viewport decoration that draws
 * badges and overlays from that cached data. contribute builds immutable WeaponRow values first,
 * so each prepare step runs only once per rebuild. The viewport callback then badges only the
 * visible rows and adds a per-frame draw for favorite rectangles and the similarity divider. Its
 * return value gives information snapshots, keyed by weapon ID, for the rows that carry upgrade
 * details.
 */
package calvavo.features.picker

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.awt.Color
import kotlin.jvm.internal.Ref
import org.lwjgl.opengl.GL11
import calvavo.compatibility.ValueBordersIntegration
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.details.WeaponInformationSnapshot
import calvavo.features.details.WeaponSimilarity
import calvavo.features.details.WeaponUpgradeRules
import calvavo.game.ui.bottom
import calvavo.game.ui.left
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.persistence.ItemGroupKind
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/** 武器行识别、升级补丁提示与武器分组标记合并为一次列表重建。 */
internal object WeaponDecorations {
    /**
     * Per-cell result computed once per rebuild and captured by the decoration and draw closures,
     * so scrolling never recomputes similarity or upgrade data.
     */
    private data class WeaponRow(
        val item: UIComponentAPI,
        val spec: WeaponSpecAPI,
        val extraMechanisms: Set<String>,
        val similar: Boolean,
        val upgrade: WeaponUpgradeRules.Result,
    )

    /**
     * Returns the index of the first non-similar row, or null when comparison is off or no row is
     * dissimilar; for example, [true, true, false, true] gives 2 and [true, true] gives null.
     */
    internal fun similarityBoundaryIndex(
        similar: List<Boolean>,
        active: Boolean,
    ): Int? {
        if (!active) return null
        return similar.indexOfFirst { !it }.takeIf { it >= 0 }
    }

    internal fun contribute(
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        state: WeaponState,
        columns: Int,
    ): Map<String, WeaponInformationSnapshot> {
        // The reference only counts while the similar-weapons toggle is on; a null reference turns
        // off both the batch and the divider.
        val reference = state.similarityReference?.takeIf { state.similarWeapons.isEnabled }
        // A cached batch is used only if it was built for this same reference ID, so a stale batch
        // never marks rows.
        val similarityBatch = state.similarityBatch?.takeIf {
            reference != null && it.referenceId == reference.weaponId
        }
        // These counters only feed the lazily built performance message.
        val preparedCount = Ref.IntRef().apply { element = -1 }
        val upgradeExtractions = Ref.IntRef()
        val rows = UiPerformance.measure(
            frame.dialog,
            "weapon",
            UiPerformance.Operation.WEAPON_INFORMATION_PREPARE,
            {
                "prepared=${preparedCount.element} upgradeExtractions=${upgradeExtractions.element} " +
                    "reference=${reference?.weaponId}"
            },
        ) {
            frame.list.items
                .filterIsInstance<CustomPanelAPI>()
                .mapNotNull { item ->
                    val spec = item.plugin as? WeaponSpecAPI ?: return@mapNotNull null
                    WeaponRow(
                        item = item,
                        spec = spec,
                        extraMechanisms = WeaponExtraMechanisms.collect(spec),
                        similar = similarityBatch
                            ?.contains(spec.weaponId)
                            ?: WeaponSimilarity.isRootSimilar(reference, spec)
                                .also { preparedCount.element++ },
                        upgrade = WeaponUpgradeRules.prepare(spec).also {
                            if (it.requiresVariantExtraction) upgradeExtractions.element++
                        },
                    )
                }
        }
        PickerDiagnostics.dumpItemTheme(frame, "weapon", "attach", rows.size)
        // With no weapon rows, no viewport decoration is registered.
        if (rows.isEmpty()) return emptyMap()
        val boundaryIndex = similarityBoundaryIndex(
            similar = rows.map(WeaponRow::similar),
            active = reference != null,
        )
        // The divider keeps the component, not the index, so each frame reads the row's current
        // scrolled position.
        val similarityBoundary = boundaryIndex?.let { rows[it].item }
        val slot = state.favoriteSlotKey
        val window = GameWindowLayout.resolve(Global.getSettings())
        val scale = ResponsiveMetrics.forScreen(window.width, window.height).scale
        val groupSets = ItemGroupBadge.snapshot(ItemGroupKind.WEAPON)
        // If any row belongs to a group, every decorated row reserves the emblem column so the
        // badges line up.
        val groupedRows = rows.count {
            ItemGroupBadge.memberships(it.spec.weaponId, groupSets).isNotEmpty()
        }
        // 输入值决定视口装饰何时需要重建。
        page.viewportPort(
            "picker.weapon.rows",
            frame.list,
            PickerPageAssembly.ContentInputs(
                sources = listOf(
                    frame.list,
                    state,
                ) + rows.flatMap { listOf(it.item, it.spec) } + listOfNotNull(reference),
                values = listOf(
                    columns,
                    scale,
                    slot,
                    groupSets,
                    ValueBordersIntegration.editAvailable,
                    reference?.weaponId,
                    reference?.weaponName,
                    rows.map {
                        // Each row's ID, value, mechanisms, similarity and upgrade result are part
                        // of the rebuild key, so a change in any of them redecorates.
                        listOf(
                            it.spec.weaponId,
                            it.spec.baseValue,
                            it.extraMechanisms,
                            it.similar,
                            it.upgrade,
                        )
                    },
                ),
            ),
        ) { decoration ->
            val viewport = frame.list
            UiPerformance.measure(
                frame.dialog,
                "weapon",
                UiPerformance.Operation.WEAPON_INFORMATION_DECORATE,
                {
                    "rows=${rows.size} marked=${rows.count { it.upgrade.marked }} " +
                        "upgradeExtractions=${upgradeExtractions.element} boundary=$boundaryIndex " +
                        "batch=${similarityBatch?.referenceId} grouped=$groupedRows reference=${reference?.weaponId}"
                },
            ) {
                // Badges are applied only to rows whose opacity is above 0.01, which keeps the
                // work per rebuild limited to the visible window.
                visibleRows(rows, viewport).forEach { row ->
                    WeaponUpgradeBadge.decorate(
                        item = row.item,
                        result = row.upgrade,
                        extraMechanisms = row.extraMechanisms,
                        scale = scale,
                    )
                    ItemGroupBadge.decorate(
                        row.item,
                        memberships = ItemGroupBadge.memberships(row.spec.weaponId, groupSets),
                        scale = scale,
                        emblemColumn = groupedRows > 0,
                    )
                }
            }
            // These overlays are redrawn every frame and fade with the viewport's opacity.
            decoration.onViewportReady(
                EveryDraw {
                    FavoriteShares.drawViewportRectangles(
                        list = viewport,
                        shares = slot,
                    )
                    drawSimilarityBoundary(
                        boundary = similarityBoundary,
                        itemWidth = state.sortedWeaponMetrics?.cellWidth,
                        columns = columns,
                        viewport = viewport,
                        alpha = viewport.opacity,
                    )
                },
            )
        }
        // 此处只为实际存在升级信息的行产生快照。
        return rows.filter {
            // Rows without upgrade or mechanism information get no snapshot; associate keeps the
            // last row if two share a weapon ID.
            WeaponUpgradeBadge.hasInformation(it.upgrade, it.extraMechanisms)
        }.associate { row ->
            row.spec.weaponId to WeaponInformationSnapshot(
                weaponId = row.spec.weaponId,
                referenceId = reference?.weaponId,
                referenceName = reference?.weaponName.orEmpty(),
                mechanisms = row.extraMechanisms,
                upgrade = row.upgrade,
            )
        }
    }

    private fun visibleRows(
        rows: List<WeaponRow>,
        viewport: UIComponentAPI,
    ): List<WeaponRow> = VisibleRowWindow.visible(
        rows = rows,
        viewport = viewport,
        rowVisible = { it.item.opacity > 0.01f },
    )

    /**
     * Draws a 2-pixel strip in the similarity color whose bottom edge sits at the top of the first
     * dissimilar row.
     */
    private fun drawSimilarityBoundary(
        boundary: UIComponentAPI?,
        itemWidth: Float?,
        columns: Int,
        viewport: UIComponentAPI,
        alpha: Float,
    ) {
        val row = boundary ?: return
        // Skips drawing while the row's top lies outside the viewport's vertical range.
        if (row.top !in viewport.bottom..viewport.top) return
        glColor(UiPalette.semantic(SemanticColorRole.SIMILARITY), alpha)
        // The width is cell width times column count, clamped to the right edge; with left 100,
        // cell width 80 and 4 columns it gives 420, cut to 400 if the viewport ends there. It
        // falls back to the row's own width when no metrics exist.
        GL11.glRectf(
            viewport.left,
            row.top - 2f,
            (viewport.left + (itemWidth ?: row.width) * columns).coerceAtMost(viewport.right),
            row.top,
        )
    }

    private fun glColor(color: Color, alpha: Float) {
        // Scales the 0–255 channels to GL's 0–1 range and replaces the color's own alpha with the
        // given one.
        GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha)
    }
}
