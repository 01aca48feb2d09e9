/*
 * Applies a contents update for the CATALOG_SOURCE section to the tree held in a shared reference.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus

internal class CatalogSourceUpdateAction(
    private val candidate: Ref.ObjectRef<UiTreeHandle>
) : () -> Unit {
    override fun invoke() {
        // The reference must already hold a tree; checkNotNull throws otherwise.
        val status = checkNotNull(candidate.element).updateContents(setOf("CATALOG_SOURCE"))
        // Any status other than APPLIED becomes an error naming that status.
        if (status != UiUpdateStatus.APPLIED) error("target_catalog_source_update_failed:$status")
    }
}
