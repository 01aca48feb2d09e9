/*
 * A callback that refreshes only the CATALOG_SOURCE content of the catalog tree.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus

internal class CatalogSourceUpdate(private val candidate: Ref.ObjectRef<UiTreeHandle?>) : () -> Unit {
    override fun invoke() {
        // The shared ref must already hold the tree handle, and any status other than APPLIED
        // throws.
        val status = checkNotNull(candidate.element).updateContents(setOf("CATALOG_SOURCE"))
        if (status != UiUpdateStatus.APPLIED) error("weapon_catalog_source_update_failed:$status")
    }
}
