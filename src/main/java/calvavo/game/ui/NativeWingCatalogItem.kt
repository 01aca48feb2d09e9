/*
 * Builds a panel showing one fighter wing as a temporary fleet member, sized to the height that
 * the native ship display takes up. It returns both the panel and that height.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI

internal object NativeWingCatalogItem {
  data class Preview(val panel: CustomPanelAPI, val height: Float)

  fun create(spec: FighterWingSpecAPI, width: Float): Preview {
    val member = Global.getFactory().createFleetMember(FleetMemberType.FIGHTER_WING, spec.id)
    /**
     * The height of 1 is a placeholder; the panel is resized once the real content height is
     * measured.
     */
    val panel = Global.getSettings().createCustom(width, 1f, null)
    val element = panel.createUIElement(width, 1f, false)
    element.setForceProcessInput(false)
    element.showShips(listOf(member), 1, false, 0f)
    val height = element.heightSoFar
    /**
     * A non-finite or zero height throws IllegalArgumentException naming the wing id.
     */
    require(height.isFinite() && height > 0f) { "native_wing_item_height_unavailable:${spec.id}" }
    panel.position.setSize(width, height)
    panel.addUIElement(element).inTL(0f, 0f)
    return Preview(panel, height)
  }
}
