/*
 * Detaches a fighter wing from its source bay by setting that bay to null.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.FighterWingAPI

private class DetachWingAction(private val wing: FighterWingAPI) : () -> Unit {
	override fun invoke(): Unit = wing.setSourceBay(null)
}
