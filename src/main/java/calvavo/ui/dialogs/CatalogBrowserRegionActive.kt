/*
 * Reports whether the region's current content is active. It reads the Ref on every call and
 * treats a missing element as inactive.
 */
package calvavo.ui.dialogs

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation

internal class CatalogBrowserRegionActive(
    private val regionContext: Ref.ObjectRef<UiContentPreparation>
) : () -> Boolean {
    override fun invoke(): Boolean {
        return regionContext.element?.isContentActive() ?: false
    }
}
