/*
 * Paints a card's background colour beneath its button and, for favourite cards, a narrow accent
 * strip on top. Both are clipped to where the button overlaps the table's scroller.
 */
package calvavo.game.ui

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.ButtonAPI

import calvavo.api.ui.ItemCard
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

internal class CollectionBackgroundPlugin(
    private val view: NativeCollectionTable,
    private val card: ItemCard,
    private val button: ButtonAPI,
) : BaseCustomUIPanelPlugin() {
    override fun renderBelow(alphaMult: Float) {
        // Skips drawing while the table is preparing or retired. A card with no entry in
        // backgrounds gets no fill.
        if (view.preparing || view.retired) return
        val color = view.backgrounds[card.key] ?: return
        // Clipping to the scroller keeps partly scrolled rows from painting outside it. With no
        // overlap, nothing is drawn.
        val area = NativeGeometry.intersection(button, view.scroller)
            ?: return
        // Button enabled and highlight state scale the fill's opacity through the appearance's
        // accentStrength.
        NativeCollectionTable.drawFlat(area, color, alphaMult * view.appearance.accentStrength(
            button.isEnabled,
            button.isHighlighted,
        ))
    }

    override fun render(alphaMult: Float) {
        if (view.preparing || view.retired || card.key !in view.favorites) return
        val base = NativeGeometry.intersection(button, view.scroller)
            ?: return
        // Narrow accent strip along the left edge of favourite rows.
        val area = LayoutRect(
            base.x,
            base.y,
            minOf(LayoutDefinitions.selectedAccentWidth, base.width),
            base.height,
        )
        val color = view.appearance.favoriteColor ?: UiPalette.semantic(SemanticColorRole.FAVORITE)
        // Falls back to the palette's favourite colour when the appearance sets none. Disabled
        // buttons draw the strip at 60 percent opacity.
        NativeCollectionTable.drawFlat(area, color, alphaMult * if (button.isEnabled) 1f else .6f)
    }
}
