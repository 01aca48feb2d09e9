/*
 * Recomputes which filter groups of the target catalog are visible and, when that differs from the
 * current browser plan, rebuilds the plan and pushes the new geometry into the live UI tree. It
 * runs as a no-argument callback and shares the layout and candidate ObjectRef holders with the
 * content builders, so storing a plan here changes what later filter preparation reads. The
 * candidate handle must already be set when visibility changes, or checkNotNull throws.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus
import calvavo.configuration.RefitSettings
import calvavo.features.production.ProductionOrderExtraFilters
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.GameWindowBounds
import calvavo.ui.layout.ResponsiveMetrics

internal class TargetTestTargetBrowserVisibilityUpdate(
    private val groups: List<CatalogLayout.FilterGroup>,
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val browser: TargetTestTargetBrowser,
    private val ports: UiTreeBindings,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val definitions: List<ProductionOrderExtraFilters.Definition>,
    private val window: GameWindowBounds,
    private val metrics: ResponsiveMetrics,
    private val root: CustomPanelAPI,
    private val facets: List<String?>
) : () -> Unit {
    override fun invoke() {
        val nextGroups = groups.map { group ->
            val definition = definitions.singleOrNull {
                TargetTestTargetBrowser.filterSlot(it.id) == group.slot
            } ?: return@map group
            group.copy(visibility = ProductionOrderExtraFilters.visibility(definition.id))
        }
        // Only rebuild the catalog when some filter group's visibility actually changed.
        if (layout.element.sections.map { it.id to it.visibility } !=
            nextGroups.map { it.id to it.visibility }) {
            browser.extra.weapon.applyAmmoRecoveryVisibility(RefitSettings.showWeaponAmmoRecoveryFilter)
            val nextLayout = TargetTestTargetBrowser.buildMeasure(window, metrics, browser, nextGroups)
            // Adding the pair to ports.external replaces any existing CATALOG_FILTERS binding, so
            // only that port changes and the managed bindings carry over as they are.
            val nextPorts = UiTreeBindings(
                ports.external + (
                    "CATALOG_FILTERS" to NextPortsContent(
                        nextLayout,
                        root,
                        groups,
                        facets,
                        definitions,
                        browser,
                        candidate,
                        metrics
                    )
                    ),
                ports.managed
            )
            val value = checkNotNull(candidate.element)
            // Only the CATALOG_FILTERS and CATALOG_SOURCE keys are updated, not the whole tree.
            val status = value.updateGeometry(
                checkNotNull(nextLayout.geometry),
                setOf("CATALOG_FILTERS", "CATALOG_SOURCE"),
                nextPorts
            )
            check(status == UiUpdateStatus.APPLIED) {
                "target_catalog_visibility_update_refused:$status"
            }
            // The plan is stored only after the check passes, so a refused update throws and keeps
            // the old plan; the next call sees the same difference and tries again.
            layout.element = nextLayout
            browser.dirty = true
            browser.observe(
                "catalog-visibility-updated",
                mapOf(
                    "rootIdentity" to value.identity(),
                    "scope" to "filters/source",
                    "keys" to nextGroups.map { it.id },
                    "status" to status.name,
                    "editorRetained" to true
                )
            )
        }
    }
}
