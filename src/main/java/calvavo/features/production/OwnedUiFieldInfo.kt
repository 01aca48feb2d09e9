/*
 * Reads one field from a fixed panel and describes the component it holds by declared type,
 * runtime type and rectangle.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess

private class OwnedUiFieldInfo(private val panel: UIPanelAPI) : (GameAccess.FieldSlot) -> Map<String, Any>? {
    override fun invoke(field: GameAccess.FieldSlot): Map<String, Any>? {
        // A read that throws, a null value or a non-component value all give null instead of an
        // exception.
        val component = runCatching { field.get(panel) as? UIComponentAPI }.getOrNull() ?: return null
        return mapOf("declaredType" to field.type.name, "runtimeType" to component.javaClass.name, "rect" to ProductionOrderIntegration.rect(component))
    }
}
