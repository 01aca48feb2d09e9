/*
 * Builds the button row for the target test panel. It is a FilterRow sized to the preparation
 * budget, and its active state comes from TargetTestButtonsActiveCheck. The row holds a single
 * close button whose action sets browser.closed, and the row itself serves as the returned lease.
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

internal class TargetTestButtonsContent(
    private val root: CustomPanelAPI,
    private val browser: TargetTestTargetBrowser,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        val buttons = FilterRow(
            parent = context.surface,
            width = context.budget.width,
            height = context.budget.height,
            picker = root,
            refreshPickerOnAction = false,
            canInteract = TargetTestButtonsActiveCheck(browser, root, candidate),
        )
        buttons.renderButton(
            TargetTestTargetBrowser.local(context),
            FilterRow.ButtonSpec(I18n.text("targetTest.refit.close")),
            TargetTestCloseAction(browser),
        )
        // The FilterRow is returned directly as the UiContentLease, so enabling, deactivating and
        // reactivating the lease act on the row itself.
        return buttons
    }
}
