/*
 * Creates a custom panel on the surface and runs the render function into it. Render appends to
 * lists shared with the dialog, so their sizes and the current custom input are captured first and
 * compared afterwards to keep only what this render added.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.SelectionOutline

internal class TargetTestRefitContent(
    private val dialog: TargetTestRefitDialog,
    private val targetCards: List<SelectionOutline.Binding>,
    private val render: (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit,
    private val plugin: CustomUIPanelPlugin,
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        val beforeBindings = dialog.bindings.size
        val beforeInput = dialog.customInput
        val beforeOutlines = targetCards.size
        var outlines = emptyList<SelectionOutline.Binding>()
        // The render hook reads outlines through the closure and draws nothing until it is
        // reassigned after rendering.
        val form =
            Global.getSettings().createCustom(
                context.budget.width,
                context.budget.height,
                object : BaseCustomUIPanelPlugin() {
                    override fun buttonPressed(buttonId: Any?) =
                        plugin.buttonPressed(buttonId)

                    override fun render(alphaMult: Float) {
                        outlines.forEach { it.render(alphaMult) }
                    }
                },
            )
        context.surface.addComponent(form).inTL(0f, 0f)
        render(
            form,
            LayoutRect(0f, 0f, context.budget.width, context.budget.height),
            context,
        )
        // With 2 cards before and 3 added by render, drop(2) keeps only the 3 new ones.
        outlines = targetCards.drop(beforeOutlines)
        val controls = dialog.bindings.drop(beforeBindings)
        // An input counts only if it is a different object from the earlier one, compared by
        // identity.
        val input =
            dialog.customInput?.takeIf { it !== beforeInput }

        return TargetTestSetupContent(
            contentHeight = context.budget.height,
            input = input,
            controls = controls.map { it.button },
        ) { controls.forEach { binding ->
            binding.button.isEnabled = binding.available()
            binding.checked =
                binding.selected()
            binding.button.isChecked = binding.checked
        } }
    }
}
