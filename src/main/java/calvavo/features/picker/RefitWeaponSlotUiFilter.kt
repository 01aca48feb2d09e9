/*
 * Predicate that keeps only UIComponentAPI instances and drops every other value found among
 * reflected children or fields.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI

/** Keep only UI components from reflected Refit children/fields. */
internal object RefitWeaponSlotUiFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        return value is UIComponentAPI
    }
}
