/*
 * Applies a new layout plan to the production order page. It reapplies the session's current query
 * to the table and records the new row signature. It then updates the page geometry and commits
 * the plan to the shared layout reference only once that update succeeds.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog

internal class ReflowLayoutAction(
    private val pendingLayout: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
    private val browser: UIPanelAPI,
    private val table: UIPanelAPI,
    private val page: ProductionOrderPageView.Prepared,
    private val layout: Ref.ObjectRef<ProductionOrderLayoutPlan>
) : (ProductionOrderLayoutPlan) -> Boolean {
    override fun invoke(next: ProductionOrderLayoutPlan): Boolean {
        // A pending layout means a reflow is already in progress.
        check(pendingLayout.element == null) { "production_reflow_reentrant" }
        pendingLayout.element = next
        try {
            // Fails when the browser has no mounted session, which means the owner has retired.
            val session = checkNotNull(ProductionOrderUI.mounted(browser)) { "production_reflow_owner_retired" }
            ProductionOrderSearch.apply(browser, table, session.applied, false).also { result ->
                check(result.success) { "production_visibility_filter_failed:${result.reason}" }
            }
            // Taken after the filter is applied, so the signature matches the filtered table.
            session.rows = ProductionOrderSearch.rowSignature(table)
            val status = page.updateGeometry(next)
            check(status == UiUpdateStatus.APPLIED) { "production_visibility_update_refused:$status" }
            // Reached only when every check above passed; any throw leaves the previous plan in
            // the shared reference.
            layout.element = next
            RFDebugLog.diagnostic(
                "production_order_ui", "production", RFDebugLog.lifecycle(browser, "production-ui"),
                "sidebar", "visibility_update", "success",
                fields = mapOf(
                    "rootIdentity" to page.tree.identity(),
                    "scope" to "fixed/source",
                    "keys" to next.fixed.map { key -> key.group.id },
                    "editorRetained" to true
                )
            )
            return true
        } finally {
            // Cleared even when a check throws, so a failed reflow doesn't block the next one.
            pendingLayout.element = null
        }
    }
}
