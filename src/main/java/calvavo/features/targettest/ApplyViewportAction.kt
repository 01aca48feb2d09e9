/*
 * Copies a layout rectangle into the combat viewport's position and size.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import calvavo.geometry.LayoutRect

internal class ApplyViewportAction(
	private val combat: CombatEngineAPI,
	private val frame: LayoutRect
) : () -> Unit {
	override fun invoke() {
		// Arguments follow the order x, y, width, height.
		combat.viewport.set(
			frame.x,
			frame.y,
			frame.width,
			frame.height
		)
	}
}
