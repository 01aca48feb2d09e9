/*
 * Returns the problems found among a parent's children, or an empty list if there are none: first
 * each child's overflow of the parent, then one overlap test for each unordered pair of children.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

/** Reports children that overflow a non-clipping parent or overlap siblings at the same z-index. */
fun validateLayout(parent: LayoutNode, children: List<LayoutNode>): List<LayoutIssue> {
    val issues = mutableListOf<LayoutIssue>()
    children.forEach { child ->
        if (!RectGeometry.inside(child.rect, parent.rect) && parent.style.overflow == LayoutOverflow.Visible) {
            issues += LayoutIssue(child.id, "overflow", "outside ${parent.id}")
        }
    }
    for (left in children.indices) for (right in left + 1 until children.size) {
        val a = children[left]
        val b = children[right]
        // Extent of the shared region: a at x 0 with width 10 and b at x 6 with width 10 give a
        // width of 4, and the issue is filed under the earlier child of the pair.
        val width = minOf(a.rect.right(), b.rect.right()) - maxOf(a.rect.x, b.rect.x)
        val height = minOf(a.rect.top(), b.rect.top()) - maxOf(a.rect.y, b.rect.y)
        if (RectGeometry.overlaps(a.rect, b.rect) && a.style.zIndex == b.style.zIndex) {
            issues += LayoutIssue(a.id, "overlap", "${b.id} ${width}x$height")
        }
    }
    return issues
}

private fun LayoutRect.right(): Float = x + width

private fun LayoutRect.top(): Float = y + height
