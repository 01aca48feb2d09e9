/*
 * Test helper: a plain panel tree (children, parent, add and remove) with the getters the mod's
 * panel walks read by reflection (getParent, getChildrenCopy), for tests of panel discovery.
 */
package calvavo.standin

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

open class Panel : UIPanelAPI {
    val children = ArrayList<UIComponentAPI>()
    var owner: UIPanelAPI? = null

    fun getParent(): UIPanelAPI? = owner
    fun getChildrenCopy(): List<UIComponentAPI> = ArrayList(children)

    override fun addComponent(component: UIComponentAPI): PositionAPI? {
        children += component
        (component as? Panel)?.owner = this
        return null
    }

    override fun removeComponent(component: UIComponentAPI) {
        children.removeIf { it === component }
        (component as? Panel)?.owner = null
    }

    override fun bringComponentToTop(component: UIComponentAPI) {}
    override fun sendToBottom(component: UIComponentAPI) {}
    override fun getPosition(): PositionAPI? = null
    override fun getOpacity() = 1f
    override fun setOpacity(opacity: Float) {}
    override fun advance(amount: Float) {}
    override fun processInput(events: List<InputEventAPI>) {}
    override fun render(alphaMult: Float) {}
}
