/*
 * Builds one catalog cell for a ship, hullmod or blueprint entry. value() turns an entry and the
 * presentation settings into a short value string. render() draws a button with a tooltip, an icon
 * and three text lines, then passes that string to renderValue(). contentHeights() uses a
 * throwaway panel to measure the space those lines and the value paragraph need, so a layout can
 * be sized before render() runs. render() and renderValue() fail through require when measured
 * text exceeds the cell's bounds, instead of clipping it.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.dialogs.CatalogEntry
import calvavo.api.dialogs.CatalogItemValue
import calvavo.api.dialogs.CatalogPresentation
import calvavo.api.dialogs.ShipItemValue
import calvavo.catalog.CatalogValues
import calvavo.game.ui.NativeBlueprintIcon
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeTooltip
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.game.ui.NativeWingCatalogItem
import calvavo.geometry.LayoutRect
import calvavo.localization.GameLabels
import calvavo.localization.I18n
import calvavo.ui.layout.CatalogItemLayout
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

object CatalogSpecItem {
  // Measures the height of three item lines and of one value paragraph.
  fun contentHeights(): Pair<Float, Float> {
    // The probe panel is never added to any screen; it exists only so the text elements can report
    // heightSoFar.
    val probe = Global.getSettings().createCustom(100f, 1f, null)
    val line = probe.createUIElement(100f, 1f, false)
    val metrics = Typography.Metrics()
    // Three lines match the label, category and maker lines that render() writes, and they share
    // one Metrics instance as render() does.
    repeat(3) {
      NativeControls.itemLine(
        line,
        text = "M",
        width = 100f,
        color = UiPalette.reportValue(),
        metrics = metrics,
      )
    }

    val paragraph = probe.createUIElement(100f, 1f, false)
    NativeControls.paragraph(paragraph, "M")
    return line.heightSoFar to paragraph.heightSoFar
  }

  fun value(entry: CatalogEntry, presentation: CatalogPresentation): String =
    if (presentation.itemValue == CatalogItemValue.NONE) {
      ""
    } else if (presentation.itemValue == CatalogItemValue.CREDITS) {
      // getValue throws if credits has no value for this id, so every entry shown in credits mode
      // must be priced.
      val credits = presentation.credits.getValue(entry.id)
      "${CatalogValues.credits(credits.toDouble())} ${I18n.text("catalog.credits")}"
    } else if (entry.nativeHull != null) {
      // The ship value setting applies only to hull entries; any other entry falls through to
      // hullmod costs or an empty string.
      when (presentation.shipValue) {
        ShipItemValue.NONE -> ""
        ShipItemValue.CREDITS -> {
          val credits = presentation.credits.getValue(entry.id)
          "${CatalogValues.credits(credits.toDouble())} ${I18n.text("catalog.credits")}"
        }
        ShipItemValue.DEPLOYMENT_POINTS -> {
          // The first call builds a fleet member from an empty variant and stores its unmodified
          // deployment cost on the entry. Later calls reuse the stored number.
          val points = entry.deploymentPoints ?: Global.getFactory()
            .createFleetMember(
              FleetMemberType.SHIP,
              Global.getSettings().createEmptyVariant("calvavo_catalog_${entry.id}", entry.nativeHull),
            )
            .unmodifiedDeploymentPointsCost
            .also { entry.deploymentPoints = it }
          "${points.toInt()} ${I18n.text("targetTest.catalog.deploymentLabel")}"
        }
      }
    } else {
      // Costs are listed by hull size, so costs 2, 4, 6 and 10 give "OP 2 / 4 / 6 / 10". An entry
      // with neither a hull nor a hullmod yields "".
      entry.nativeHullmod?.let { spec ->
        "OP " + listOf(spec.frigateCost, spec.destroyerCost, spec.cruiserCost, spec.capitalCost)
          .joinToString(" / ")
      }.orEmpty()
    }

  fun render(
    controls: FilterRow,
    entry: CatalogEntry,
    value: String,
    cell: LayoutRect,
    rowHeight: Float,
    gap: Float,
    action: () -> Unit,
  ) {
    val layout = CatalogItemLayout.measure(cell, rowHeight, gap)
    val hull = entry.nativeHull
    val mod = entry.nativeHullmod
    val variant =
      hull?.let { Global.getSettings().createEmptyVariant("calvavo_catalog_${it.hullId}", it) }
    // Null parts are dropped, so the tooltip holds the entry tooltip, the hullmod cost block and
    // the value, joined by newlines.
    val tooltip = listOfNotNull(
      entry.tooltip,
      mod?.let {
        val stations = listOf(
          it.frigateCost,
          it.destroyerCost,
          it.cruiserCost,
          it.capitalCost,
        ).joinToString(" / ")
        "${I18n.text("catalog.hullmodCosts")}\nOP $stations"
      },
      value,
    ).joinToString("\n")
    // The button covers the whole cell with an empty label, and the icon and text are added on top
    // of it afterwards.
    val button = controls.renderButton(
      cell,
      FilterRow.ButtonSpec("", tooltip = tooltip),
      action,
    )
    // Only hull entries get the native ship tooltip.
    variant?.let { NativeTooltip.attachShip(button, it) }

    // When blueprintItemId is set, blueprintTargetId must be set too, or the non-null assertion
    // throws.
    if (entry.blueprintItemId != null) {
      val icon = NativeBlueprintIcon.create(
        entry.blueprintItemId!!,
        entry.blueprintTargetId!!,
        entry.icon,
        layout.icon.width,
        layout.icon.height,
      )
      controls.panel.addComponent(icon).inTL(layout.icon.x, layout.icon.y)
    } else {
      val icon = controls.panel.createUIElement(layout.icon.width, layout.icon.height, false)
      // A hull variant takes priority over the entry's image path; a blank path leaves the icon
      // element empty.
      if (variant != null) {
        NativeControls.fighterThumbnail(icon, variant, layout.icon.height)
      } else if (entry.icon.isNotBlank()) {
        NativeControls.image(icon, entry.icon, layout.icon.width, layout.icon.height, 0f, 0f)
      }
      controls.panel.addUIElement(icon).inTL(layout.icon.x, layout.icon.y)
    }

    val text = controls.panel.createUIElement(layout.text.width, layout.text.height, false)
    val metrics = Typography.Metrics()
    NativeControls.itemLine(
      text,
      entry.label,
      layout.text.width,
      UiPalette.reportValue(),
      metrics = metrics,
    )
    // Falls back from the hull size label to the blueprint category, then to the hullmod's UI tags
    // joined by " / ". It ends as "" when none of these apply.
    val category = hull?.let { GameLabels.hullSize(it.hullSize.name) }
      ?: entry.blueprintCategory
      ?: mod?.uiTags.orEmpty().joinToString(" / ")
    NativeControls.itemLine(
      text,
      category,
      layout.text.width,
      UiPalette.accent(),
      metrics = metrics,
    )
    // The maker comes from the entry document only when there is neither a hull nor a hullmod.
    val maker = hull?.manufacturer ?: mod?.manufacturer ?: entry.document.value.maker
    NativeControls.itemLine(
      text,
      maker,
      layout.text.width,
      UiPalette.reportNote(),
      metrics = metrics,
    )
    // The message reports both the required and the available height for this entry id.
    require(
      text.heightSoFar <= layout.text.height,
    ) {
      "catalog_item_height_unavailable:id=${entry.id},required=${text.heightSoFar}," +
        "available=${layout.text.height}"
    }
    controls.panel.addUIElement(text).inTL(layout.text.x, layout.text.y)
    renderValue(controls, entry, value, layout.value)
  }

  fun renderValue(
    controls: FilterRow,
    entry: CatalogEntry,
    value: String,
    bounds: LayoutRect,
  ) {
    if (value.isBlank()) return
    val element = controls.panel.createUIElement(bounds.width, bounds.height, false)
    val label = NativeControls.paragraph(element, value, color = UiPalette.accent())
    // The inset is removed from both sides, so the value must fit within the cell width minus
    // twice the native inset.
    val available = bounds.width - LayoutDefinitions.nativeControlHorizontalInset * 2f
    require(
      label.computeTextWidth(value) <= available &&
        element.heightSoFar <= bounds.height,
    ) {
      "catalog_value_budget_unavailable:id=${entry.id},requiredWidth=${
        label.computeTextWidth(value)
      },availableWidth=$available,requiredHeight=${element.heightSoFar},availableHeight=${bounds.height}"
    }
    // Auto-sizing runs only after the check, so it receives text whose measured width already
    // fits.
    label.autoSizeToWidth(available)
    controls.panel.addUIElement(element).inTL(bounds.x, bounds.y)
  }

  /**
   * One catalog card as a panel of its own, width by height: hull, hullmod and blueprint entries
   * through render; otherwise a positive valueExtra splits off the value strip, wings show their
   * preview under a plain button, weapons their native item, and any other entry an icon button
   * and a label button. Every click runs onClick.
   */
  internal fun create(
    entry: CatalogEntry,
    value: String,
    width: Float,
    height: Float,
    valueHeight: Float,
    valueExtra: Float,
    metrics: ResponsiveMetrics,
    wingPreview: NativeWingCatalogItem.Preview?,
    onClick: () -> Unit,
  ): CustomPanelAPI {
    val panel = Global.getSettings().createCustom(width, height, null)
    val controls = FilterRow(panel, width, height, panel, false)
    val slot = LayoutRect(0f, 0f, width, height)
    val gap = metrics.contentGap / 2f
    if (entry.nativeHull != null || entry.nativeHullmod != null || entry.blueprintCategory != null) {
      render(controls, entry, value, slot, valueHeight, gap, onClick)
      return panel
    }
    val nativePlan = if (valueExtra > 0f) CatalogItemLayout.nativeWithValue(slot, valueHeight, gap) else null
    val cell = nativePlan?.content ?: slot
    nativePlan?.let { renderValue(controls, entry, value, it.value) }
    entry.nativeWing?.let { wing ->
      val preview = wingPreview ?: NativeWingCatalogItem.create(wing, width)
      controls.renderButton(cell, FilterRow.ButtonSpec("", tooltip = entry.tooltip), onClick)
      controls.panel.addComponent(preview.panel).inTL(cell.x, cell.y)
      return panel
    }
    entry.nativeWeapon?.let { NativeWeaponCatalogItem.create(it, cell.width, cell.height).getOrNull() }?.let { button ->
      controls.nativeButton(button, cell, action = onClick)
      return panel
    }
    val parts = CatalogLayout.itemLayout(cell, metrics.rowHeight, gap)
    controls.renderButton(parts[0], FilterRow.ButtonSpec("", tooltip = entry.tooltip, iconPath = entry.icon.ifBlank { null }), onClick)
    controls.renderButton(parts[1], FilterRow.ButtonSpec(entry.label, tooltip = entry.tooltip), onClick)
    return panel
  }
}
