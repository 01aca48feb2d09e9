/*
 * Maps a decorated weapon row back to the UI component it decorates.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI

internal object RowItemSelector : (WeaponDecorations.WeaponRow) -> UIComponentAPI {
    override fun invoke(row: WeaponDecorations.WeaponRow): UIComponentAPI = row.item
}
