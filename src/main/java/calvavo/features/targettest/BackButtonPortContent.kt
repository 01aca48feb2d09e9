/*
 * Prepares the back-button port: a FilterRow sized to the preparation budget draws one labelled
 * button that closes the browser when pressed.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow

internal class BackButtonPortContent(
    private val root: CustomPanelAPI,
    private val browser: TargetTestWeaponBrowser,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        // The row's active state is queried through ControlActiveCheck on each use, so it follows
        // changes to the candidate reference.
        val control = FilterRow(
            context.surface,
            context.budget.width,
            context.budget.height,
            root,
            false,
            canInteract = ControlActiveCheck(
                browser,
                root,
                candidate
            )
        )
        // The first argument is the result of build$local applied to this context; the button's
        // action, CloseAction, only sets browser.closed.
        control.renderButton(
            TargetTestWeaponBrowser.localBox(context),
            FilterRow.ButtonSpec(
                text = I18n.text("targetTest.catalog.back")
            ),
            CloseAction(browser)
        )
        // The FilterRow itself serves as the returned lease.
        return control
    }
}
