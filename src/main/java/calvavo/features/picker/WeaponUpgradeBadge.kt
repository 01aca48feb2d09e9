/*
 * Builds a small colored glyph for a picker row and hangs the shared weapon information tooltip on
 * it. attach creates a hidden custom panel holding a centered label, adds it to the overlay panel
 * and registers the tooltip. It then installs an overlay behavior that, every frame, recomputes
 * the glyph's bounds from the row and the overlay panel, and shows, moves or hides the glyph.
 * bounds and glyphFits are pure checks on that path, while the other helpers only delegate to
 * WeaponInformationContent.
 */
package calvavo.features.picker

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.configuration.RefitSettings
import calvavo.features.details.WeaponInformationContent
import calvavo.features.details.WeaponInformationRenderer
import calvavo.features.details.WeaponUpgradeRules
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeTooltip
import calvavo.game.ui.bottom
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/** Attaches the shared weapon information tooltip to a row glyph. */
object WeaponUpgradeBadge {
	fun hasInformation(
		result: WeaponUpgradeRules.Result,
		mechanisms: Set<String>,
	): Boolean = WeaponInformationContent.hasInformation(result, mechanisms)

	fun informationTooltip(
		result: WeaponUpgradeRules.Result,
		referenceName: String,
		mechanisms: Set<String>,
	): String = WeaponInformationContent.text(
		WeaponInformationContent.sections(result, referenceName, mechanisms),
	)

	/**
	 * Scales below 1 are clamped to 1, so the glyph is never smaller than its base size.
	 */
	fun size(scale: Float): Float = LayoutDefinitions.pickerUpgradeMarkSize * scale.coerceAtLeast(1f)

	/**
	 * Text must be finite, positive and no larger than the square in either dimension; NaN fails
	 * because every comparison with it is false.
	 */
	fun glyphFits(
		size: Float,
		width: Float,
		height: Float,
	): Boolean = size.isFinite() && size > 0f && width.isFinite() && height.isFinite() &&
		width > 0f && height > 0f && width <= size && height <= size

	/**
	 * The glyph sits inset by gap from the row's x + width and y + height edges, and
	 * trailingReserve shifts it further left.
	 */
	fun bounds(
		row: LayoutRect,
		viewport: LayoutRect,
		size: Float,
		gap: Float,
		trailingReserve: Float,
	): LayoutRect? {
		// The row must hold the glyph plus its gap (and reserve horizontally). For example, size
		// 16 and gap 4 need width ≥ 20 and height ≥ 20.
		if (
			size <= 0f ||
			!size.isFinite() ||
			row.width < size + gap + trailingReserve ||
			row.height < size + gap
		) {
			return null
		}
		// Row x=100, width=300, y=50, height=40, size 16, gap 4, reserve 0 gives x=280 and y=70.
		val rect = LayoutRect(
			x = row.x + row.width - size - gap - trailingReserve,
			y = row.y + row.height - size - gap,
			width = size,
			height = size,
		)
		// A glyph only partly inside the viewport yields null and is hidden, not clipped.
		return rect.takeIf { RectGeometry.inside(it, viewport) }
	}

	fun tooltip(result: WeaponUpgradeRules.Result, referenceName: String): String = WeaponInformationContent.text(
		WeaponInformationContent.sections(result, referenceName, emptySet()),
	)

	fun attach(
		plugin: PickerOverlay,
		row: UIComponentAPI,
		picker: UIPanelAPI,
		result: WeaponUpgradeRules.Result,
		referenceName: String,
		scale: Float,
		mechanisms: Set<String> = emptySet(),
	) {
		// Rows without a marker get no glyph and no behavior.
		val marker = WeaponInformationContent.marker(result, mechanisms) ?: return
		val size = size(scale)
		// The gap uses the raw scale, while size clamps the scale at 1.
		val gap = LayoutDefinitions.pickerUpgradeMarkGap * scale
		val target = Global.getSettings().createCustom(size, size, null)
		val content = target.createUIElement(size, size, false)
		val role = if (mechanisms.isEmpty()) {
			SemanticColorRole.SIMILARITY
		} else {
			SemanticColorRole.EXTRA_MECHANISM
		}
		val label = NativeControls.paragraph(content, marker, color = UiPalette.semantic(role))
		// If the text overflows the square, nothing is added to the panel.
		if (!glyphFits(size, label.computeTextWidth(marker), label.computeTextHeight(marker))) {
			return
		}
		label.position.setSize(size, size).inTL(0f, 0f)
		label.setAlignment(Alignment.MID)
		content.setHeightSoFar(size)
		content.position.setSize(size, size)
		target.addUIElement(content).inTL(0f, 0f)
		// The glyph stays zero-sized and transparent until advance first finds visible bounds.
		target.position.setSize(0f, 0f)
		target.opacity = 0f
		plugin.panel.addComponent(target)
		NativeControls.tooltip(
			target,
			null,
			LayoutDefinitions.filterTooltipWidth,
			TooltipMakerAPI.TooltipLocation.ABOVE,
		) { tooltip ->
			WeaponInformationRenderer.add(
				tooltip,
				WeaponInformationContent.sections(result, referenceName, mechanisms),
				"tooltip",
			)
		}
		plugin.install(object : OverlayBehavior {
			override val layer = 10
			private var last: LayoutRect? = null
			private var mountedDumped = false
			private fun visible(context: OverlayContext): LayoutRect? = bounds(
				LayoutRect(row.left, row.bottom, row.width, row.height),
				LayoutRect(
					context.panel.left,
					context.panel.bottom,
					context.panel.width,
					context.panel.height,
				),
				size = size,
				gap = gap,
				trailingReserve = 0f,
			)

			override fun advance(context: OverlayContext, amount: Float) {
				val rect = visible(context)
				// The glyph's position is only touched when the bounds change; null collapses it
				// to size 0 and opacity 0.
				if (rect != last) {
					target.position.setSize(rect?.width ?: 0f, rect?.height ?: 0f)
					target.opacity = if (rect == null) 0f else 1f
					if (rect != null) {
						// This converts the bounds into an offset from the panel's top-left
						// corner, which is what inTL expects.
						target.position.inTL(
							rect.x - context.panel.left,
							context.panel.top - rect.y - rect.height,
						)
					}
					last = rect
				}
				// The diagnostic dump runs once per behavior, on the first visible frame.
				if (rect != null && !mountedDumped && RefitSettings.dumpUiDiagnostics) {
					mountedDumped = true
					NativeTooltip.dumpMounted("weapon-information-badge", target)
				}
				// Only while the mouse is over the visible glyph is the tooltip kept above the
				// picker.
				if (rect != null && RectGeometry.contains(rect, context.mouseX, context.mouseY)) {
					NativeTooltip.keepAbovePicker(target, picker)
				}
			}
		})
	}
}
