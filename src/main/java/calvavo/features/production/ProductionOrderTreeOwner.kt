/*
 * Owns the production source tree. Content activity is derived on every read from the shared
 * availability flag and the activity check. Input admission is delegated to the supplied callback.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeOwner

class ProductionOrderTreeOwner(
    private val available: Ref.BooleanRef,
    private val contentActive: () -> Boolean,
    private val commandAdmission: () -> UiInputAdmission
) : UiTreeOwner {
    override fun isContentActive(): Boolean =
        ProductionOrderSourceView.`mountChrome$qualified`(
            available,
            contentActive
        )

    override fun inputAdmission(): UiInputAdmission = commandAdmission()

    /**
     * Always throws, because this tree has no region actions to dispatch.
     */
    override fun action(value: UiTreeAction) {
        error("production_source_has_no_region_actions")
    }
}
