/*
 * Lays columns out left to right from the committed widths: each column's two float fields get its
 * start and end x, its button is sized and placed there, and the header spans them all.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.game.ui.GameAccess
import calvavo.game.ui.getHeight

fun ResizeColumnsLayoutButtons(columns: List<Any?>, header: Any, buttons: List<UIComponentAPI>, committedWidths: FloatArray, columnFloatFields: List<List<GameAccess.FieldSlot>>, columnGap: Float): () -> Any? {
    return {
        var left = 0f
        columns.forEachIndexed { index, columnValue ->
            val column = columnValue!!
            val button = buttons[index]
            val width = committedWidths[index]
            val fields = columnFloatFields[index]
            fields[0].set(column, left)
            fields[1].set(column, left + width)
            button.position.setSize(width, button.getHeight())
            button.position.inTL(left, 0f)
            GameAccess.invoke(button.position, "recompute")
            left += width + columnGap
        }
        (header as? UIComponentAPI)?.let { headerComponent ->
            headerComponent.position?.run {
                // left ends one gap past the last column; widths 100 and 50 with gap 4 leave left
                // at 158, so the header gets width 154.
                setSize(left - columnGap, height)
                GameAccess.invoke(this, "recompute")
            }
        }
    }
}
