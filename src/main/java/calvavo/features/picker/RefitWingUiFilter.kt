/*
 * Predicate that returns true only for UIComponentAPI values and rejects all other reflected
 * objects.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI

/** Keep only UI components from reflected Refit children/fields. */
internal object RefitWingUiFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        return value is UIComponentAPI
    }
}
