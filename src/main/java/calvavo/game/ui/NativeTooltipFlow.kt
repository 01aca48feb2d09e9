/*
 * The tooltip element that detail pages write into (made by NativeControls.detailScrollContent).
 * Every call goes to the wrapped native element, but the flow positions what is added: each
 * component is pinned at the content box's left edge, at the height the element had reached plus
 * the padding, so the native flow sits centred in the viewport. Paragraphs with ideographic text
 * are re-wrapped to the narrower width NativeTooltipFlowLayout.paragraphWidth gives. group runs one
 * block of additions under a key and lays its components out again as a column of rows through
 * NativeDetailGroupLayout, one row per component, each as tall as the span it took in the element.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CutStyle
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.TextFieldAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import calvavo.ui.layout.ContentBox
import calvavo.ui.layout.NativeDetailGroupLayout
import calvavo.ui.layout.NativeTooltipFlowLayout

class NativeTooltipFlow(
    private val element: TooltipMakerAPI,
    val bounds: ContentBox,
) : TooltipMakerAPI by element {
    // The position of a component and the height in the element at which it was pinned.
    private class Row(val position: PositionAPI, val top: Float)

    // Rows added while a group runs; the innermost open group takes them.
    private val groups = ArrayList<MutableList<Row>>()

    // The element's tree answers for the flow when it is walked by reflection.
    fun getParent(): UIPanelAPI? = element.parent

    fun getChildrenCopy(): List<UIComponentAPI> = element.childrenCopy

    fun group(key: String, render: () -> Unit) {
        val rows = ArrayList<Row>()
        groups.add(rows)
        try {
            render()
        } finally {
            groups.removeAt(groups.size - 1)
        }
        if (rows.isEmpty()) return
        // Each row spans from its own top to the next row's top, the last one to the height the
        // element has reached, so the padding between components stays with the rows.
        val end = element.heightSoFar
        val heights = rows.mapIndexed { index, row ->
            ((rows.getOrNull(index + 1)?.top ?: end) - row.top).coerceAtLeast(0f)
        }
        val plan = NativeDetailGroupLayout.measure(key, bounds.content.width, heights)
        val origin = rows.first().top
        rows.forEachIndexed { index, row ->
            val cell = checkNotNull(plan.boundsInRoot("$key.$index")) { "native_flow_group_row_unavailable" }
            row.position.inTL(bounds.content.x + cell.x, origin + cell.y).setXAlignOffset(0f)
        }
    }

    // Pins a component just added at the content's left edge and at top, and records it.
    private fun place(position: PositionAPI, top: Float) {
        position.inTL(bounds.content.x, top).setXAlignOffset(0f)
        groups.lastOrNull()?.add(Row(position, top))
    }

    // The components added by calls that return nothing are found as the element's latest one.
    private fun placePrevious(top: Float) {
        element.prev?.let { place(it.position, top) }
    }

    private fun paragraph(label: LabelAPI, text: String): LabelAPI {
        val width = NativeTooltipFlowLayout.paragraphWidth(bounds.content.width, text, label::computeTextWidth)
        if (width < label.position.width) {
            // A re-wrapped paragraph changes height; the element's height follows it.
            val before = label.position.height
            label.autoSizeToWidth(width)
            element.heightSoFar += label.position.height - before
        }
        return label
    }

    override fun addPara(text: String, pad: Float): LabelAPI {
        val top = element.heightSoFar + pad
        return paragraph(element.addPara(text, pad).also { place(it.position, top) }, text)
    }

    override fun addPara(text: String, color: Color, pad: Float): LabelAPI {
        val top = element.heightSoFar + pad
        return paragraph(element.addPara(text, color, pad).also { place(it.position, top) }, text)
    }

    override fun addSectionHeading(text: String, color: Color, bgColor: Color, align: Alignment, pad: Float): LabelAPI {
        val top = element.heightSoFar + pad
        return element.addSectionHeading(text, color, bgColor, align, pad).also { place(it.position, top) }
    }

    override fun addCustom(component: UIComponentAPI, pad: Float): UIComponentAPI {
        val top = element.heightSoFar + pad
        return element.addCustom(component, pad).also { place(it.position, top) }
    }

    override fun addButton(
        text: String, data: Any, base: Color, bg: Color, align: Alignment, style: CutStyle,
        width: Float, height: Float, pad: Float,
    ): ButtonAPI {
        val top = element.heightSoFar + pad
        return element.addButton(text, data, base, bg, align, style, width, height, pad).also { place(it.position, top) }
    }

    override fun addButton(text: String, data: Any, base: Color, bg: Color, width: Float, height: Float, pad: Float): ButtonAPI {
        val top = element.heightSoFar + pad
        return element.addButton(text, data, base, bg, width, height, pad).also { place(it.position, top) }
    }

    override fun addAreaCheckbox(
        text: String, data: Any?, base: Color, bg: Color, bright: Color,
        width: Float, height: Float, pad: Float, leftAlign: Boolean,
    ): ButtonAPI {
        val top = element.heightSoFar + pad
        return element.addAreaCheckbox(text, data, base, bg, bright, width, height, pad, leftAlign).also { place(it.position, top) }
    }

    override fun addTextField(width: Float, pad: Float): TextFieldAPI {
        val top = element.heightSoFar + pad
        return element.addTextField(width, pad).also { place(it.position, top) }
    }

    override fun addTextField(width: Float, height: Float, font: String, pad: Float): TextFieldAPI {
        val top = element.heightSoFar + pad
        return element.addTextField(width, height, font, pad).also { place(it.position, top) }
    }

    override fun addImage(spriteName: String, width: Float, height: Float, pad: Float) {
        val top = element.heightSoFar + pad
        element.addImage(spriteName, width, height, pad)
        placePrevious(top)
    }

    override fun addTable(emptyText: String, andMore: Int, pad: Float) {
        val top = element.heightSoFar + pad
        element.addTable(emptyText, andMore, pad)
        placePrevious(top)
    }

    override fun addGrid(pad: Float) {
        val top = element.heightSoFar + pad
        element.addGrid(pad)
        placePrevious(top)
    }
}
