/*
 * Tests of the detail-page flow: paragraphs written through NativeControls into a NativeTooltipFlow
 * land in the content column at the height the element reached, groups keep that order, and
 * ideographic paragraphs are re-wrapped to the narrower flow width. The wrapped element is a small
 * recording element: each paragraph is 20 high, 7 per character wide, and wraps at 300.
 */
package calvavo.gameui

import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeTooltipFlow
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.ContentBox
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import kotlin.math.ceil

class NativeTooltipFlowTest {
    class Placement(var width: Float, var height: Float) {
        var x = Float.NaN
        var y = Float.NaN
        val position: PositionAPI = proxy { name, args ->
            when (name) {
                "inTL" -> { x = args[0] as Float; y = args[1] as Float; self() }
                "getWidth" -> width
                "getHeight" -> height
                else -> null
            }
        }

        private fun self(): PositionAPI = position
    }

    class Paragraph(val text: String, wrap: Float) {
        val placement = Placement(wrap, lines(wrap))
        val label: LabelAPI = proxy { name, args ->
            when (name) {
                "getPosition" -> placement.position
                "computeTextWidth" -> 7f * (args[0] as String).length
                "autoSizeToWidth" -> {
                    placement.width = args[0] as Float
                    placement.height = lines(placement.width)
                    placement.position
                }
                else -> null
            }
        }

        private fun lines(width: Float) = 20f * ceil(7f * text.length / width)
    }

    class Element {
        var height = 0f
        val paragraphs = ArrayList<Paragraph>()
        val tip: TooltipMakerAPI = proxy { name, args ->
            when (name) {
                "getHeightSoFar" -> height
                "setHeightSoFar" -> { height = args[0] as Float; null }
                "addPara" -> Paragraph(args[0] as String, 300f).also {
                    paragraphs += it
                    height += (args.last() as Float) + it.placement.height
                }.label
                else -> null
            }
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
                answer(method.name, args ?: emptyArray())
            } as T
    }

    private val bounds = ContentBox(LayoutRect(0f, 0f, 400f, 300f), LayoutRect(50f, 0f, 300f, 300f))

    @Test
    fun `paragraphs of a detail group are placed in the content column one below the other`() {
        val element = Element()
        val flow = NativeTooltipFlow(element.tip, bounds)
        NativeControls.detailGroup(flow, "weapon.identity") {
            NativeControls.paragraph(flow, "Alpha")
            NativeControls.paragraph(flow, "Beta", padding = 10f)
        }
        NativeControls.paragraph(flow, "Gamma", padding = 5f)
        val placed = element.paragraphs.map { it.placement.x to it.placement.y }
        assertEquals(listOf(50f to 0f, 50f to 30f, 50f to 55f), placed)
    }

    @Test
    fun `an ideographic paragraph wraps narrower by its widest closing mark and the height follows`() {
        val element = Element()
        val flow = NativeTooltipFlow(element.tip, bounds)
        // 43 characters at 7 are 301 wide: two lines at 300, and still two at 293.
        val text = "测".repeat(42) + "。"
        NativeControls.paragraph(flow, text)
        val placement = element.paragraphs.single().placement
        assertEquals(293f, placement.width)
        assertEquals(40f, element.height)
        // A paragraph that fits the column keeps the native wrap.
        NativeControls.paragraph(flow, "short")
        assertEquals(300f, element.paragraphs.last().placement.width)
    }
}
