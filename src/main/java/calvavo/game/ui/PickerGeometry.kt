/*
 * Adds shorthand geometry properties to UI components, wrapping their position objects. Offsets,
 * parent and children are read through reflective GameAccess calls, and size and alignment are
 * written through the public position setters. It also draws one-pixel GL rectangle borders.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import org.lwjgl.opengl.GL11
import kotlin.math.abs

var UIComponentAPI.width: Float
  get() = position.width
  set(value) {
    position.setSize(value, position.height)
  }

var UIComponentAPI.height: Float
  get() = position.height
  set(value) {
    position.setSize(position.width, value)
  }

val UIComponentAPI.left: Float
  get() = position.x

/**
 * The y coordinate is the bottom edge, so top is y plus height; for y=10 and height=20, top is 30.
 */
val UIComponentAPI.bottom: Float
  get() = position.y

val UIComponentAPI.right: Float
  get() = position.x + position.width

val UIComponentAPI.top: Float
  get() = position.y + position.height

val UIComponentAPI.centerX: Float
  get() = position.centerX

val UIComponentAPI.centerY: Float
  get() = position.centerY

/**
 * Gives null when the reflective result is not a UIPanelAPI.
 */
val UIComponentAPI.parent: UIPanelAPI?
  get() = GameAccess.invoke(this, "getParent") as? UIPanelAPI

var UIComponentAPI.xAlignOffset: Float
  get() = GameAccess.invoke(position, "getXAlignOffset") as Float
  set(value) {
    position.setXAlignOffset(value)
  }

var UIComponentAPI.yAlignOffset: Float
  get() = GameAccess.invoke(position, "getYAlignOffset") as Float
  set(value) {
    position.setYAlignOffset(value)
  }

fun UIComponentAPI.setSize(w: Float, h: Float) {
  position.setSize(w, h)
}

fun UIComponentAPI.fillParent(parent: UIComponentAPI) {
  // Skip setSize/inTL when the size and position already match.
  // 0.1f tolerance absorbs float-rounding jitter in parent dims.
  if (abs(this.width - parent.width) > 0.1f || abs(this.height - parent.height) > 0.1f) {
    position.setSize(parent.width, parent.height)
  }
  // inTL(0, 0) pins the component to its parent's top-left corner, so the check compares the left
  // and top edges.
  if (abs(this.left - parent.left) > 0.1f || abs(this.top - parent.top) > 0.1f) {
    position.inTL(0f, 0f)
  }
}

val UIPanelAPI.childrenCopy: List<UIComponentAPI>
  @Suppress("UNCHECKED_CAST") get() = GameAccess.invoke(this, "getChildrenCopy") as List<UIComponentAPI>

// Method and free forms of the properties above, as callers write them: c.getWidth() and getWidth(c).
@JvmName("widthOf") fun UIComponentAPI.getWidth(): Float = width
@JvmName("heightOf") fun UIComponentAPI.getHeight(): Float = height
@JvmName("leftOf") fun UIComponentAPI.getLeft(): Float = left
@JvmName("bottomOf") fun UIComponentAPI.getBottom(): Float = bottom
@JvmName("rightOf") fun UIComponentAPI.getRight(): Float = right
@JvmName("topOf") fun UIComponentAPI.getTop(): Float = top
@JvmName("centerXOf") fun UIComponentAPI.getCenterX(): Float = centerX
@JvmName("centerYOf") fun UIComponentAPI.getCenterY(): Float = centerY
@JvmName("parentOf") fun UIComponentAPI.getParent(): UIPanelAPI? = parent
@JvmName("childrenOf") fun UIPanelAPI.getChildrenCopy(): List<UIComponentAPI> = childrenCopy
@JvmName("widthOfComponent") fun getWidth(c: UIComponentAPI): Float = c.width
@JvmName("heightOfComponent") fun getHeight(c: UIComponentAPI): Float = c.height
@JvmName("leftOfComponent") fun getLeft(c: UIComponentAPI): Float = c.left
@JvmName("bottomOfComponent") fun getBottom(c: UIComponentAPI): Float = c.bottom
@JvmName("rightOfComponent") fun getRight(c: UIComponentAPI): Float = c.right
@JvmName("topOfComponent") fun getTop(c: UIComponentAPI): Float = c.top
@JvmName("centerXOfComponent") fun getCenterX(c: UIComponentAPI): Float = c.centerX
@JvmName("centerYOfComponent") fun getCenterY(c: UIComponentAPI): Float = c.centerY
@JvmName("parentOfComponent") fun getParent(c: UIComponentAPI): UIPanelAPI? = c.parent
@JvmName("childrenOfPanel") fun getChildrenCopy(p: UIPanelAPI): List<UIComponentAPI> = p.childrenCopy
@JvmName("setWidthOf") fun setWidth(c: UIComponentAPI, value: Float) { c.width = value }

/**
 * Keeps children that have at least one method with this name, whatever its parameter count.
 */
fun UIPanelAPI.allChildsWithMethod(name: String): List<UIComponentAPI> =
  childrenCopy.filter { GameAccess.getMethodsMatching(it, name).isNotEmpty() }

fun drawBorder(l: Float, b: Float, r: Float, t: Float) {
  // 1-px border drawn as four rects via fixed-function GL11 — no shader, no GPU buffer.
  GL11.glRectf(l, b, r, b + 1f)
  GL11.glRectf(l, t - 1f, r, t)
  GL11.glRectf(l, b, l + 1f, t)
  // Each edge lies inside the box; for l=0 and r=10, the left edge spans 0 to 1 and the right edge
  // spans 9 to 10.
  GL11.glRectf(r - 1f, b, r, t)
}
