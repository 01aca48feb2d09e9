/*
 * Supplies a cell's own text as its tooltip text, unchanged.
 */
package calvavo.game.ui

import calvavo.api.ui.ItemTableCell

internal object NextTipText : (ItemTableCell) -> CharSequence {
    override fun invoke(cell: ItemTableCell): CharSequence = cell.text
}
