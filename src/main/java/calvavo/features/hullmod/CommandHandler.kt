/*
 * Handles overlay commands. Item-group toggles go straight to ItemGroups, and hullmod mark toggles
 * update preferences. When a toggle fails to save, a timed failure notice appears on the overlay
 * panel. The notice and its remaining seconds live in refs shared with AdvanceNoticeBehavior,
 * which removes it later. Commands of any other kind return false.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.PickerOverlay
import calvavo.game.ui.NativeControls
import calvavo.game.ui.height
import calvavo.game.ui.width
import calvavo.localization.I18n
import calvavo.persistence.ItemGroups
import calvavo.ui.input.UiCommand
import kotlin.jvm.internal.Ref

internal class CommandHandler(
    private val thisApply: PickerOverlay,
    private val failureNotice: Ref.ObjectRef<TooltipMakerAPI?>,
    private val dialog: UIPanelAPI,
    private val failureNoticeSeconds: Ref.FloatRef,
) : (UiCommand) -> Boolean {
    override fun invoke(command: UiCommand): Boolean =
        when (command) {
            is UiCommand.ToggleItemGroup -> ItemGroups.toggle(command.kind, command.group, command.itemId)
            is UiCommand.ToggleHullModMark -> {
                val saved = when (command.mark) {
                    HullModMark.BLACKLIST -> HullModPreferences.toggleBlacklist(command.hullmodId)
                    HullModMark.FAVORITE -> HullModPreferences.toggleFavorite(command.hullmodId)
                }
                runCatching {
                    val panel = thisApply.panel
                    // An earlier notice is removed first, so at most one is shown, and a
                    // successful save clears it.
                    failureNotice.element?.let(panel::removeComponent)
                    failureNotice.element = null
                    if (!saved) {
                        // A failed save with no failure message key shows nothing.
                        HullModPreferences.failureMessageKey?.let { key ->
                            val tooltip = panel.createUIElement(
                                (dialog.width - 8f).coerceAtLeast(1f),
                                dialog.height,
                                false,
                            )
                            NativeControls.paragraph(tooltip, I18n.text(key), "body")
                            // Height is clamped to the dialog: content 300 tall in a dialog 200
                            // tall is sized 200.
                            tooltip.position.setSize(tooltip.position.width, tooltip.heightSoFar.coerceAtMost(dialog.height))
                            panel.addUIElement(tooltip).inTL(4f, 4f)
                            failureNotice.element = tooltip
                            // AdvanceNoticeBehavior removes the notice after these 8 seconds.
                            failureNoticeSeconds.element = 8f
                        }
                    }
                }.onFailure { RFDebugLog.error("Could not display hullmod preference failure notice", it) }
                // The save result is returned even when showing the notice failed, since such
                // errors are only logged.
                saved
            }
            else -> false
        }
}
