/*
 * Builds dialog content on a surface and is told which ids are selected.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.ui.UIComponentAPI

interface CatalogOrderOwner<T> {
    fun create(surface: UIComponentAPI): DialogContent<T>
    fun selected(id: String)
}
