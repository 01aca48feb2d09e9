/*
 * Top-level helpers emitted under the JVM class name set here: a free contains function and an
 * actualRect extension.
 */
@file:JvmName("NativeGeometryKt")

package calvavo.game.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.geometry.ScreenRect

fun contains(component: UIComponentAPI, x: Float, y: Float): Boolean =
    NativeGeometry.contains(component, x, y)

/**
 * The rectangle is built from the component's position object.
 */
fun UIComponentAPI.actualRect(): ScreenRect =
    ScreenRect(
        x = position.x,
        y = position.y,
        width = position.width,
        height = position.height
    )
