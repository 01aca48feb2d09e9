/*
 * Fits the picker dialog under a height cap, then derives the content bottom, list height and
 * sidebar height from the clamped height.
 */
package calvavo.ui.layout

class PickerViewportLayout(
    private val heightLimit: Float,
    private val outerInsets: Float,
    private val bottomPadding: Float,
    private val listTop: Float,
    private val sidebarTop: Float
) {
    data class Result(
        val dialogHeight: Float,
        val contentBottom: Float,
        val listHeight: Float,
        val sidebarHeight: Float
    )

    fun measure(): Float = heightLimit.coerceAtLeast(1f)

    fun arrange(height: Float): Result {
        /**
         * With limit 600, insets 10, padding 20 and listTop 50, a height of 800 clamps to 600,
         * giving bottom 570 and list 520. Negative results fall to 0.
         */
        val clamped = height.coerceIn(1f, heightLimit.coerceAtLeast(1f))
        val bottom = (clamped - outerInsets - bottomPadding).coerceAtLeast(0f)
        return Result(
            dialogHeight = clamped,
            contentBottom = bottom,
            listHeight = (bottom - listTop).coerceAtLeast(0f),
            sidebarHeight = (bottom - sidebarTop).coerceAtLeast(0f)
        )
    }
}
