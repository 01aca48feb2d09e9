/*
 * Extension form of the free contains(component, x, y) in NativeGeometryKt, for callers that ask
 * the component itself whether a screen point lies inside it.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI

fun UIComponentAPI.contains(x: Float, y: Float): Boolean = NativeGeometry.contains(this, x, y)
