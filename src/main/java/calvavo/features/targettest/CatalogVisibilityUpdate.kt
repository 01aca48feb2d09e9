/*
 * A callback that brings the ammo-recovery filter section in line with the current setting. When
 * the plan's section visibility differs, it updates browser state and re-measures the layout with
 * the changed group. It then binds filter content to that new layout and asks the tree to rebuild
 * geometry for the filters and source areas. Only after the tree applies this does it store the
 * new plan, mark the browser dirty and report the change.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus
import calvavo.api.ui.UiVisibility
import calvavo.configuration.RefitSettings
import calvavo.search.Flag
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.GameWindowBounds
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class CatalogVisibilityUpdate(
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val browser: TargetTestWeaponBrowser,
    private val groups: List<CatalogLayout.FilterGroup>,
    private val ports: UiTreeBindings,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val window: GameWindowBounds,
    private val metrics: ResponsiveMetrics,
    private val root: CustomPanelAPI,
    private val sizeLabels: List<String>,
    private val propertyGroups: List<List<Flag>>,
) : () -> Unit {
    override fun invoke() {
        val visible = if (RefitSettings.showWeaponAmmoRecoveryFilter) {
            UiVisibility.VISIBLE
        } else {
            UiVisibility.COLLAPSED
        }
        // When the stored plan already matches the setting, the call does nothing, so repeated
        // invocations are cheap.
        if (layout.element.section("CATALOG_AMMO_RECOVERY").visibility != visible) {
            browser.state.applyAmmoRecoveryVisibility(visible == UiVisibility.VISIBLE)
            // Only the ammo-recovery group takes the new visibility; every other group passes
            // through unchanged.
            val updated = groups.map { group ->
                if (group.slot == PickerSlot.CATALOG_AMMO_RECOVERY) group.copy(visibility = visible) else group
            }
            // Measured from the updated groups, so the new geometry reflects the shown or
            // collapsed section.
            val nextLayout = TargetTestWeaponBrowser.measure(window, metrics, updated)
            // Existing external bindings are kept except CATALOG_FILTERS, which is replaced by
            // content tied to the new layout, while managed bindings are reused as they are.
            val nextPorts = UiTreeBindings(
                external = ports.external + (
                    "CATALOG_FILTERS" to CatalogFiltersContent(
                        nextLayout,
                        root,
                        browser,
                        groups,
                        sizeLabels,
                        metrics,
                        candidate,
                        propertyGroups,
                    )
                    ),
                managed = ports.managed,
            )
            val value = checkNotNull(candidate.element)
            val status = value.updateGeometry(
                checkNotNull(nextLayout.geometry),
                setOf("CATALOG_FILTERS", "CATALOG_SOURCE"),
                nextPorts,
            )
            // A refusal throws before the layout ref is reassigned, so the stored plan keeps
            // describing the tree's current geometry.
            if (status != UiUpdateStatus.APPLIED) error("weapon_catalog_visibility_update_refused:$status")
            layout.element = nextLayout
            browser.dirty = true
            browser.observe(
                "catalog-visibility-updated",
                mapOf(
                    "rootIdentity" to value.identity(),
                    "scope" to "filters/source",
                    "keys" to listOf("CATALOG_AMMO_RECOVERY"),
                    "visibility" to visible.name,
                    "status" to status.name,
                    "editorRetained" to true,
                ),
            )
        }
    }
}
