/*
 * Builds one selectable target-ship card in a form panel, splitting the card box into image, body
 * and values cells sized by the screen's row height. The card is registered as selectable first,
 * then a thumbnail, a label column with a hover tooltip and a right-aligned value column are
 * added, all reading hull stats resolved once. The thumbnail placement is reported to the dialog
 * last.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import kotlin.jvm.internal.Ref
import kotlin.math.min
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.SelectionOutline
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiPalette

internal class TargetTestShipCardContent(
    private val width: Float,
    private val height: Float,
    private val id: String,
    private val hull: TargetTestProfile,
    private val dialog: TargetTestRefitDialog,
    private val targetCards: MutableList<SelectionOutline.Binding>,
    private val root: Ref.ObjectRef<CustomPanelAPI?>,
) : (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit {
    override fun invoke(
        form: CustomPanelAPI,
        box: LayoutRect,
        preparation: UiContentPreparation,
    ) {
        // Row height comes only from the screen size given at construction, so every card built
        // for one screen shares it.
        val card = TargetTestSetupLayout.card(box, ResponsiveMetrics.forScreen(width, height).rowHeight)
        // The trailing callback builds a fresh FlybyHullCheck for this hull and runs it each time
        // it is called.
        dialog.selectableCard(
            targetCards,
            root,
            id,
            hull.displayName(),
            TargetTestComparison.Command.FlybyHull(hull),
            form,
            card,
        ) { FlybyHullCheck(dialog, hull)() }
        val thumbnailCell = card.getValue("image")
        val thumbnail = form.createUIElement(
            thumbnailCell.width,
            thumbnailCell.height,
            false,
        )
        val nativeThumbnail =
            NativeControls.shipThumbnail(thumbnail, hull.variant, thumbnailCell.height)
        form.addUIElement(thumbnail).inTL(thumbnailCell.x, thumbnailCell.y)
        val infoCell = card.getValue("body")
        val info = form.createUIElement(infoCell.width, infoCell.height, false)
        // Hull data that cannot be resolved is shown as a dash.
        val spec: ShipHullSpecAPI? =
            runCatching { TargetTestShipVariants.resolve(hull.variant).hullSpec }.getOrNull()
        // The full text is shown only in the tooltip; any profile other than the four listed uses
        // the SUNDER role key.
        val description =
            I18n.text(
                "targetTest.ship.listInfo",
                "armor" to (spec?.armorRating?.toInt() ?: "\u2014"),
                "efficiency" to (spec?.baseShieldFluxPerDamageAbsorbed ?: "\u2014"),
                "role" to I18n.text(
                    when (hull) {
                        TargetTestProfile.WOLF -> "targetTest.ship.role.WOLF"
                        TargetTestProfile.OMEN -> "targetTest.ship.role.OMEN"
                        TargetTestProfile.BRAWLER -> "targetTest.ship.role.BRAWLER"
                        TargetTestProfile.HAMMERHEAD -> "targetTest.ship.role.HAMMERHEAD"
                        else -> "targetTest.ship.role.SUNDER"
                    },
                ),
            )
        NativeControls.itemLine(
            info,
            "${I18n.text("targetTest.settings.armorShort")}/${I18n.text("targetTest.settings.efficiencyShort")}",
            infoCell.width,
            UiPalette.reportLabel(),
        )
        // The speed placeholder is filled with an empty string, so the number appears only in the
        // value column.
        NativeControls.itemLine(
            info,
            I18n.text("targetTest.moving.cardSpeed", "speed" to ""),
            infoCell.width,
            UiPalette.reportNote(),
        )
        // Tooltip width is twice the cell, capped at 440: a 180-wide cell gives 360, a 300-wide
        // one gives 440.
        NativeControls.tooltip(
            info,
            info,
            description,
            min(440f, infoCell.width * 2f),
            TooltipMakerAPI.TooltipLocation.ABOVE,
        )
        val valueCell = card.getValue("values")
        val values = form.createUIElement(valueCell.width, valueCell.height, false)
        // Matches the armor/efficiency label row; armor is truncated, e.g. 300 / 0.8, and both
        // sides become dashes without a spec.
        NativeControls.itemLine(
            values,
            "${spec?.armorRating?.toInt() ?: "\u2014"} / ${spec?.baseShieldFluxPerDamageAbsorbed ?: "\u2014"}",
            valueCell.width,
            UiPalette.reportValue(),
        ).setAlignment(Alignment.RMID)
        NativeControls.itemLine(
            values,
            (spec?.engineSpec?.maxSpeed?.toInt() ?: "\u2014").toString(),
            valueCell.width,
            UiPalette.reportValue(),
        ).setAlignment(Alignment.RMID)
        form.addUIElement(values).inTL(valueCell.x, valueCell.y)
        form.addUIElement(info).inTL(infoCell.x, infoCell.y)
        // The record always marks the card as moving and carries the thumbnail handle and its
        // cell.
        dialog.observe(
            "setup-target-thumbnail",
            mapOf(
                "profile" to hull.name,
                "moving" to true,
                "native" to nativeThumbnail,
                "rect" to thumbnailCell,
            ),
        )
    }
}
