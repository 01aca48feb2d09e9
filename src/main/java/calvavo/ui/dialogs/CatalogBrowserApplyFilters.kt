/*
 * Rebuilds the catalog browser's filter layout when the visible filter groups change, and pushes
 * the new geometry into the existing candidate tree instead of replacing it. The plan and
 * candidate references are shared with other callbacks, so the new plan becomes visible to them
 * only after the tree accepts the update. The steps run in order: compare group keys, measure a
 * new plan, add the CATALOG_FILTERS binding, update geometry for the filters and source scopes,
 * commit the plan, mark the owner dirty, and log the result.
 */
package calvavo.ui.dialogs

import kotlin.jvm.internal.Ref
import calvavo.api.dialogs.CatalogGroup
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus
import calvavo.api.ui.UiVisibility
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.controls.FilterRegionControl
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

private class CatalogBrowserApplyFilters(
  private val plan: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
  private val ports: UiTreeBindings,
  private val region: FilterRegionControl,
  private val bindings: List<FilterRegionControl.Group>,
  private val candidate: Ref.ObjectRef<UiTreeHandle?>,
  private val owner: CatalogBrowser,
  private val declaredGroups: List<CatalogGroup>,
  private val width: Float,
  private val height: Float,
  private val metrics: ResponsiveMetrics,
  private val itemMinimum: Float,
) : () -> Unit {
  override fun invoke() {
    val nextGroups: List<CatalogLayout.FilterGroup> = buildPresentation(declaredGroups)
    val nextIds: List<Pair<String, UiVisibility?>> = nextGroups.map { group: CatalogLayout.FilterGroup -> group.id to group.visibility }
    // Both key lists are compared in order. The same groups in another order, such as [a, b]
    // against [b, a], count as a change, and so does a visibility change on a single id.
    val currentIds: List<Pair<String, UiVisibility?>> = plan.element.sections.map { section -> section.id to section.visibility }
    // The tree is only rebuilt when the visible filter groups actually changed.
    if (nextIds == currentIds) {
      return
    }

    val nextPlan: CatalogLayout.BrowserPlan = buildMeasure(
      width = width,
      height = height,
      metrics = metrics,
      itemMinimum = itemMinimum,
      groups = nextGroups,
    )
    val nextPorts: UiTreeBindings =
      UiTreeBindings(ports.external + ("CATALOG_FILTERS" to region.filterBinding(nextPlan, bindings)), ports.managed)
    // The candidate tree must already exist. A null here throws IllegalArgumentException before
    // anything is committed.
    val nextTree: UiTreeHandle = requireNotNull(candidate.element)
    val status: UiUpdateStatus = nextTree.updateGeometry(
      requireNotNull(nextPlan.geometry),
      setOf("CATALOG_FILTERS", "CATALOG_SOURCE"),
      nextPorts,
    )
    // A refused update throws before the plan and the dirty flag are touched. The old plan stays
    // in place for the next comparison.
    if (status != UiUpdateStatus.APPLIED) {
      error("catalog_visibility_update_refused:$status")
    }
    plan.element = nextPlan
    owner.dirty = true
    RFDebugLog.event(
      category = "catalog",
      event = "visibility_updated",
      fields = mapOf(
        "rootIdentity" to nextTree.identity(),
        "scope" to "filters/source",
        "status" to status.name,
        "keys" to nextGroups.map { group: CatalogLayout.FilterGroup -> group.id },
        "editorRetained" to true,
      ),
    )
  }
}
