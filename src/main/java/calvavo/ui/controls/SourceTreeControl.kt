/*
 * Builds a scrolling list of tree rows inside host. Each row is added to the scroll's element,
 * with spacers between rows, and boundRow also ties it to a highlight group and input handlers.
 * mount attaches the scroll to host after the rows are built. offset and restore read and reapply
 * the scroll position, clamped to the range that can be scrolled.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.ui.style.LunaTreeStyle

/**
 * Source-tree surface. It owns an independent native/Luna scroller, row construction, row selection
 * and uniform row pitch.
 */
internal class SourceTreeControl(
    private val host: CustomPanelAPI,
    width: Float,
    height: Float,
    contentHeight: Float,
    private val rowHeight: Float,
    private val gap: Float,
    private val expectedRows: Int,
    private val rowWidth: (Float) -> Float = { it }
) {
    val scroll = NativeControls.autoScrollContent(host, width, height, contentHeight)
    // For example, content 500 and viewport 300 give 200, and content shorter than the viewport
    // gives 0.
    val maximumOffset: Float
        get() = (scroll.contentHeight - scroll.viewportHeight).coerceAtLeast(0f)
    // Counts the rows created so far, compared with expectedRows to decide whether a gap follows.
    private var rows = 0

    fun row(text: String, tooltip: String = text): LunaElement {
        // The row width comes from rowWidth applied to the content width, which is unchanged by
        // default.
        val row = SourceTreeRow.create(scroll.element, rowWidth(scroll.contentWidth), rowHeight, text, tooltip = tooltip)
        rows++
        // Gap only between rows, not after the last expected one.
        if (rows < expectedRows) scroll.element.addSpacer(gap)
        return row
    }

    fun boundRow(
        text: String,
        tooltip: String = text,
        group: SelectionVisualGroup<LunaTreeStyle.Highlight>,
        highlight: () -> LunaTreeStyle.Highlight,
        submit: (() -> Unit) -> Unit,
        prefix: String = "",
        select: (() -> Unit)? = null,
        expand: (() -> Unit)? = null,
        secondary: (() -> Unit)? = null,
        clickSound: Boolean = false,
        canInteract: () -> Boolean = { true }
    ): LunaElement {
        val row = row(text, tooltip)
        SourceBrowserPresentation.bind(row, group, highlight)
        SourceTreeRow.bindInput(row, rowHeight, prefix, submit, select, expand, secondary, clickSound, canInteract)
        return row
    }

    fun addBottomPadding(height: Float) {
        // Zero or negative heights add no spacer.
        if (height > 0f) scroll.element.addSpacer(height)
    }

    fun mount(x: Float = 0f, y: Float = 0f) {
        NativeControls.attach(host, scroll, x, y)
    }

    // Returns null when the scroll has no scroller.
    fun offset(): Float? = scroll.scroller?.yOffset

    fun restore(offset: Float) {
        // For example, 250 with a maximum of 200 becomes 200, and negative values become 0.
        // Nothing happens when there is no scroller.
        scroll.scroller?.yOffset = offset.coerceIn(0f, maximumOffset)
    }
}
