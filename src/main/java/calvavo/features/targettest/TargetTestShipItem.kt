/*
 * Renders one selectable ship entry in the target test catalog: a button covering the whole cell,
 * with a hull thumbnail, three text lines and a deployment cost placed over it. The profile's
 * variant id is resolved to a variant, TargetTestShipItemLayout splits the cell into icon, text
 * and deployment rectangles, and each piece is added to the row's panel at its rectangle. When a
 * sample owner is given, the tooltip, thumbnail, text and deployment work are each timed as a
 * separate operation. The caller keeps only the returned button.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.awt.Color
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeTooltip
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal object TargetTestShipItem {
    fun render(
        controls: FilterRow,
        profile: TargetTestProfile,
        cell: LayoutRect,
        sampleOwner: Any? = null,
        selectedState: (() -> Boolean)? = null,
        action: () -> Unit
    ): ButtonAPI {
        val variant = TargetTestShipVariants.resolve(profile.variant)
        val spec = variant.hullSpec
        val gap = TargetTestSpacing.contentGap
        // The button has an empty label, so everything visible in the entry comes from the
        // elements added below over the same cell.
        val button = controls.renderButton(
            cell,
            spec = FilterRow.ButtonSpec("", selectedState = selectedState),
            onClick = action
        )
        sample(sampleOwner, UiPerformance.Operation.TARGET_SHIP_TOOLTIP) {
            // If the ship tooltip cannot be attached (attachShip returns false), a plain tooltip
            // above the button shows the full name with designation and class.
            if (!NativeTooltip.attachShip(button, variant)) {
                NativeTooltip.attach(
                    button,
                    cell.width,
                    TooltipMakerAPI.TooltipLocation.ABOVE
                ) { NativeControls.paragraph(it, spec.nameWithDesignationWithDashClass) }
            }
        }
        // The result is always three rectangles in the order icon, text, deployment, and the
        // indexes 0, 1 and 2 below depend on that order.
        val positions = TargetTestShipItemLayout.measure(
            cell,
            gap,
            LayoutDefinitions.targetTestDeploymentWidth
        )
        // Each text line is passed through Typography.fitCheckboxButton, limited to the text
        // column's width and one section heading height.
        fun line(text: TooltipMakerAPI, value: String, color: Color): LabelAPI =
            NativeControls.paragraph(
                text,
                Typography.fitCheckboxButton(
                    value,
                    positions[1].width,
                    LayoutDefinitions.sectionHeadingHeight
                ),
                color = color,
            )
        sample(sampleOwner, UiPerformance.Operation.TARGET_SHIP_THUMBNAIL) {
            val element = controls.panel.createUIElement(positions[0].width, positions[0].height, false)
            NativeControls.shipThumbnail(element, TargetTestShipVariants.resolve(profile.variant), positions[0].height)
            controls.panel.addUIElement(element).inTL(positions[0].x, positions[0].y)
        }
        sample(sampleOwner, UiPerformance.Operation.TARGET_SHIP_TEXT) {
            val text = controls.panel.createUIElement(positions[1].width, positions[1].height, false)
            line(
                text,
                spec.hullNameWithDashClass,
                UiPalette.reportValue()
            )
            // Every hull size other than frigate, destroyer or cruiser falls into the capitals
            // group.
            val category = when (spec.hullSize) {
                ShipAPI.HullSize.FRIGATE -> I18n.text("targetTest.group.frigates")
                ShipAPI.HullSize.DESTROYER -> I18n.text("targetTest.group.destroyers")
                ShipAPI.HullSize.CRUISER -> I18n.text("targetTest.group.cruisers")
                else -> I18n.text("targetTest.group.capitals")
            }
            val side = I18n.text(
                if (spec.isCivilianNonCarrier) "targetTest.catalog.civilian"
                else "targetTest.catalog.combat"
            )
            line(text, "$category · $side", UiPalette.accent())
            // A null manufacturer becomes an empty string, so the third line is always added.
            line(
                text,
                spec.manufacturer.orEmpty(),
                UiPalette.reportNote()
            )
            // Centres the text block vertically. For a 60-high column holding 42 of text, it
            // starts 9 lower; if the text is taller than the column, the offset is clamped to 0
            // and it starts at the top.
            controls.panel.addUIElement(text)
                .inTL(positions[1].x, positions[1].y + maxOf(0f, (positions[1].height - text.heightSoFar) / 2f))
        }
        // The cost is read from a fleet member built just for this entry, using its unmodified
        // deployment point cost.
        val deploymentCost = sample(sampleOwner, UiPerformance.Operation.TARGET_SHIP_DEPLOYMENT) {
            Global.getFactory()
                .createFleetMember(FleetMemberType.SHIP, TargetTestShipVariants.resolve(profile.variant))
                .unmodifiedDeploymentPointsCost
        }
        val deployment = controls.panel.createUIElement(positions[2].width, positions[2].height, false)
        // toInt drops the fraction, so 12.5 points is shown as 12.
        NativeControls.paragraph(
            deployment,
            deploymentCost.toInt().toString(),
            "reportHero",
            UiPalette.accent()
        )
        NativeControls.paragraph(
            deployment,
            I18n.text("targetTest.catalog.deploymentLabel"),
            color = UiPalette.reportNote()
        )
        // Aligns the deployment block to the bottom with one gap of space under it. With a height
        // of 60, content of 40 and a gap of 5, it starts 15 down; taller content starts at the
        // top.
        controls.panel.addUIElement(deployment).inTL(
            positions[2].x,
            positions[2].y + maxOf(0f, positions[2].height - deployment.heightSoFar - gap)
        )
        return button
    }

    // Runs the block directly, or timed under the owner when one is given.
    private fun <T> sample(
        owner: Any?,
        operation: UiPerformance.Operation,
        block: () -> T
    ): T {
        return if (owner == null) block()
        else UiPerformance.measure(owner, "catalog", operation) { block() }
    }
}
