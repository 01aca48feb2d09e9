/*
 * Stand-in for LunaLib's extension lunalib.lunaExtensions.addLunaElement (LunaLib cannot be had
 * here): adds a LunaElement of the given size to a tooltip.
 */
package lunalib.lunaExtensions

import com.fs.starfarer.api.ui.TooltipMakerAPI
import lunalib.lunaUI.elements.LunaElement

fun TooltipMakerAPI.addLunaElement(width: Float, height: Float): LunaElement = LunaElement(this, width, height)

