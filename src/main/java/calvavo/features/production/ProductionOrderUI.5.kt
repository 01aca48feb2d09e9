/*
 * Sizes the production order sidebar, plans how the browser's width is split between sidebar and
 * table, and applies sidebar tag clicks only while the mounted surface still owns them. The
 * sidebar minimum feeds both the preferred width and the width plan. A tag commit runs in order:
 * check ownership, snapshot the tags, work out a design selection, select, clear the mod filter
 * and reapply search when needed, log, then refresh or rebuild. Per-browser sessions supply the
 * selection mode and search query.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.api.ui.UiVisibility
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.sources.HullModSourceSelectionMode
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.LayoutConfigNodes
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutMetricValue
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

object ProductionOrderUI {
	/**
	 * Keyed weakly by browser panel, so an entry goes once the panel is otherwise unreferenced;
	 * callers fall back to exclusive mode and an empty query when no session exists.
	 */
	private val sessions = WeakHashMap<UIPanelAPI, ProductionOrderSession<ProductionOrderSurface<Mounted>>>()

	/**
	 * Per fixed entry: two label-plus-reserve widths plus a capped gap. With label 40, reserve 20,
	 * gap 8 and cap 6, that gives (40+20)*2+6=126. With no visible SIZE or TYPE entries, the
	 * three-row header alone decides.
	 */
	internal fun sidebarMinimum(groups: List<ProductionOrderSourceTags.Group>, metrics: ResponsiveMetrics): Float {
		val header = metrics.rowHeight * 3f
		val fixed = groups
			.filter { group -> group.visibility != UiVisibility.COLLAPSED && group.role in setOf(
				ProductionOrderSourceTags.Role.SIZE,
				ProductionOrderSourceTags.Role.TYPE,
			) }
			.flatMap(ProductionOrderSourceTags::fixedEntries)
			.maxOfOrNull { entry ->
				(Typography.measure(entry.label, "tree") + LayoutDefinitions.buttonLabelReservedWidth) * 2f +
					minOf(
						metrics.buttonGap,
						LayoutDefinitions.productionFixedButtonGapMax * metrics.scale,
					)
			}
		return maxOf(header, fixed ?: 0f)
	}

	/**
	 * Only literal style metrics count: a non-literal minimum counts as 0 and a non-literal
	 * maximum as unbounded. Minimum 126, style min 150, max 300 and preferred 400 give 300. With
	 * no preferred width the result is 150.
	 */
	internal fun sidebarPreferred(groups: List<ProductionOrderSourceTags.Group>, metrics: ResponsiveMetrics): Float {
		val node = LayoutSchemaRegistry.panel("productionWidth")
			?: return Float.POSITIVE_INFINITY
		val slot = LayoutConfigNodes.slot(node, PickerSlot.ORDER_SIDEBAR)
			?: return Float.POSITIVE_INFINITY
		val minimum = maxOf(
			sidebarMinimum(groups, metrics),
			(slot.style.minWidth as? LayoutMetricValue.Literal)?.value ?: 0f,
		)
		val maximum = (slot.style.maxWidth as? LayoutMetricValue.Literal)?.value
			?: Float.POSITIVE_INFINITY
		if (minimum > maximum) return Float.POSITIVE_INFINITY
		return ((slot.style.preferredWidth as? LayoutMetricValue.Literal)?.value ?: minimum)
			.coerceIn(minimum, maximum)
	}

	internal fun widthPlan(
		browser: LayoutRect,
		table: LayoutRect,
		columnCount: Int,
		groups: List<ProductionOrderSourceTags.Group>,
		metrics: ResponsiveMetrics,
		sidebarViewport: LayoutRect = browser,
	): ProductionOrderLayout.WidthPlan? =
		ProductionOrderLayout.allocateWidth(
			browser = browser,
			table = table,
			sidebarMinimum = sidebarMinimum(groups, metrics),
			tableMinimum = ProductionOrderTableWidth.minimum(columnCount) ?: Float.MAX_VALUE,
			gutter = metrics.gutter,
			padding = metrics.padding,
			sidebarViewport = sidebarViewport,
		)

	internal fun submitCommand(
		actions: DeferredUiActions,
		currentOwner: () -> Boolean,
		action: () -> Unit,
	) {
		// The action only runs if the surface still owns the command when it is executed.
		actions.submit {
			if (currentOwner()) action()
		}
	}

	/**
	 * Compares by identity, not equals, and needs all three conditions.
	 */
	internal fun ownsCommand(
		current: Any?,
		expected: Any,
		attached: Boolean,
		sameTable: Boolean,
	): Boolean =
		current === expected && attached && sameTable

	internal fun nativeIdentityMatches(
		expectedTable: Any,
		table: Any?,
		expectedTags: Any,
		tags: Any?,
	): Boolean =
		expectedTable === table && expectedTags === tags

	internal fun commitTag(
		browser: UIPanelAPI,
		panel: CustomPanelAPI,
		table: UIPanelAPI,
		tags: TagDisplayAPI,
		place: LayoutRect,
		groupId: String,
		tagId: String,
		phase: String,
		multi: Boolean,
	) {
		// Mount state is read when the command runs, so a click queued before a remount is dropped
		// without logging.
		if (!ownsCommand(
				mounted(browser)?.panel,
				panel,
				surfaceAttached(browser, panel),
				mounted(browser)?.table === table,
			)
		)
			return
		if (ProductionOrderSourceTags.findPanel(browser) !== tags) return

		val snapshot = ProductionOrderSourceTags.snapshot(browser, tags)
		// Zero or duplicate matching ids both abort the commit.
		val group = snapshot.groups.singleOrNull { it.id == groupId } ?: return
		val entry = group.entries.singleOrNull { it.id == tagId } ?: return
		// Design tags pick a mod selection; an empty choice falls back to every design entry.
		val designSelection = if (group.role == ProductionOrderSourceTags.Role.DESIGN) {
			val modGroup = group.entries.drop(1)
			val allSelected = snapshot.selected.containsAll(group.entries.map { it.id })
			// Gives the entry's position in the whole group: the first entry maps to 0, the third
			// to modGroup index 1 plus one, which is 2.
			val tagIndex = if (entry == group.entries.first()) 0 else modGroup.indexOf(entry) + 1
			ProductionOrderModFilter.choose(
				group = modGroup.map { it.id },
				current = if (allSelected) emptySet() else modGroup
					.filter { it.id in snapshot.selected }
					.map { it.id }
					.toSet(),
				selectedIndex = tagIndex,
				additive = multi,
				mode = sessions[browser]?.browse?.mode ?: HullModSourceSelectionMode.EXCLUSIVE,
			).ifEmpty { group.entries.map { it.id }.toSet() }
		} else {
			null
		}
		val result = ProductionOrderSourceTags.select(browser, tags, group, entry, designSelection)
		// True only after a successful design change in exclusive mode while a mod filter is
		// active.
		val clearedModsForMoreDesigns = result.success &&
			group.role == ProductionOrderSourceTags.Role.DESIGN &&
			sessions[browser]?.browse?.mode == HullModSourceSelectionMode.EXCLUSIVE &&
			ProductionOrderModFilter.get(browser).isNotEmpty()
		val modsWereRestored = if (clearedModsForMoreDesigns) {
			ProductionOrderModFilter.set(browser, emptySet())
			// Search is reapplied with the stored query right after the filter is cleared, and its
			// success decides whether a refresh is tried.
			ProductionOrderSearch.apply(browser, table, sessions[browser]?.query.orEmpty(), true).success
		} else {
			true
		}
		RFDebugLog.diagnostic(
			feature = "production_order_ui",
			panel = "production",
			lifecycle = RFDebugLog.lifecycle(browser, "production-ui"),
			target = "sidebar",
			phase = phase,
			status = if (result.success) "success" else "failure",
			reason = result.reason,
			fields = mapOf(
				"browser" to browser.javaClass.simpleName,
				"group" to groupId,
				"tag" to tagId,
				"changed" to result.changed,
				"clearedMods" to clearedModsForMoreDesigns,
				"beforeCount" to result.before.size,
				"afterCount" to result.after.size,
				"rollback" to result.rollback,
			),
		)
		// A failed select also enters here; sourceRefreshed is then false, so it always rebuilds.
		if (result.changed || clearedModsForMoreDesigns || !result.success) {
			val sourceRefreshed = result.success && modsWereRestored && run {
				if (phase == "fixed_filter") {
					refreshFixedSelection(browser, table, tags, alreadyFiltered = false)
				} else {
					refreshSourceContent(
						browser,
						table,
						tags,
						phase,
						refreshItems = true,
						itemsAlreadyFiltered = clearedModsForMoreDesigns,
					)
				}
			}
			if (!sourceRefreshed) {
				rebuild(browser, table, tags, place, phase)
			}
		}
	}

}
