/*
 * Tears down a Plugin's prepared page: closes its page tree, clears both hosts and restores the
 * always-false body check.
 */
package calvavo.features.details

import kotlin.jvm.internal.Ref
import calvavo.features.details.HullDetailInspector.Plugin

internal class PreparePageTreeReset(
    private val preparing: Ref.BooleanRef,
    private val plugin: Plugin,
) : () -> Unit {
    override fun invoke() {
        // Throws IllegalStateException if preparation is still running, so nothing is torn down
        // mid-preparation.
        check(!preparing.element) { "hull_detail_page_preparing" }
        plugin.pageTree?.close()
        plugin.bodyHost = null
        plugin.closeHost = null
        plugin.bodyQualified = BodyQualifiedReset
    }
}
