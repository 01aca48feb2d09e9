/*
 * Builds the filter sidebar of a catalog browser from three ports: a search toolbar, a filter area
 * whose groups are mounted into a scrolling viewport, and a mod-source tree. Each port may be
 * prepared only once, and the search port must come first, because the source tree takes the
 * search control's reset action. The filter lease's publish and close swap which row and which
 * groups count as mounted, and syncSelection works only on those. Source changes either go through
 * a bound owner handle or rebuild the tree inside its slot.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiUpdateStatus
import calvavo.api.ui.UiVisibility
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.geometry.UiGeometryCoordinates
import calvavo.search.PickerState
import calvavo.sources.ModSource
import calvavo.sources.SourceChoices
import calvavo.sources.SourceTreeState
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

/**
 * By default, collapse state is read and toggled through SourceTreeState, popups go to root, and
 * contentActive follows canInteract.
 */
internal class FilterRegionControl(
	private val root: UIPanelAPI,
	private val sidebar: CustomPanelAPI,
	private val plan: CatalogLayout.BrowserPlan,
	private val state: PickerState,
	private val metrics: ResponsiveMetrics,
	private var sources: List<ModSource>,
	private val nodeId: String,
	private val groups: List<Group>,
	private val reset: () -> Unit,
	private val presentationChanged: () -> Unit,
	private val resultsChanged: () -> Unit,
	private val collapsed: (String, Boolean) -> Boolean = SourceTreeState::isCollapsed,
	private val toggleCollapsed: (String, Boolean) -> Unit = SourceTreeState::toggle,
	private val popupHost: UIPanelAPI = root,
	private val canInteract: () -> Boolean = { true },
	private val contentActive: () -> Boolean = canInteract,
	private val orderSources: Boolean = false,
	private val modOnly: Boolean = false
) {
	// Labels are chosen by index. A non-null custom is used instead of the built-in choice list
	// and returns its own lease, which is closed together with the filter lease. sync runs during
	// syncSelection only while this group is among the mounted groups.
	class Group(
		val id: String,
		val title: String?,
		val labels: List<String>,
		val selected: (Int) -> Boolean,
		val choose: (Int) -> Unit,
		val custom: ((FilterRow, CatalogLayout.FilterSection, UiContentPreparation) -> UiContentLease)? = null,
		val sync: (() -> Unit)? = null,
		val enabled: (() -> Boolean)? = null
	)

	var tree: ModSourceTree? = null
		private set
	private lateinit var search: SearchControl
	private var controls: FilterRow? = null
	// Holds the groups of the last published filter lease, which may differ from the constructor's
	// groups when filterBinding was given others.
	private var mountedGroups = groups
	private val sourceSlot = SourceTreeSlot()
	private val ports = linkedSetOf<String>()
	private var sourceHost: CustomPanelAPI = sidebar
	private var sourceBounds = UiGeometryCoordinates.relativeTo(plan.source, plan.sidebar)
	private var sourceOwner: UiTreeHandle? = null
	private var closed = false
	// A snapshot that copies each list, so later changes to the state cannot change what
	// replaceSources compares against.
	private var designSignature: Map<String, List<String>> = state.knownDesignGroups.mapValues { it.value.toList() }

	init {
		// Groups pair with sections by position. A section with a title needs a group title,
		// because the custom heading path reads group.title with !!.
		require(groups.size == plan.sections.size) { "filter_region_section_mismatch" }
		groups.zip(plan.sections).forEach { (group, section) ->
			FilterGroupControl.validate(section, group.labels)
			require(section.title == null || group.title != null) { "filter_group_title_missing" }
		}
	}

	internal fun bindSourceOwner(tree: UiTreeHandle) {
		// Only one owner can be bound. Once bound, refreshSources sends updates to it and builds
		// no tree of its own.
		check(!closed && sourceOwner == null) { "filter_region_source_owner_already_bound" }
		sourceOwner = tree
	}

	// Each port may be prepared only once while the region is open.
	private fun port(key: String) {
		// add returns false for a key already present, so preparing the same port twice fails, and
		// so does preparing one after close.
		check(!closed && ports.add(key)) { "filter_region_duplicate_port:$key" }
	}

	// The row list leaves out entries that the collapsed predicate reports when given true as its
	// second argument. prepare fills the whole budget and returns the tree that prepareSourcePort
	// set.
	internal fun sourceBinding(): UiExternalContent =
		sourceSlot.binding(
			sources = { sources },
			rows = {
				SourceChoices.visibleRows(state, sources, nodeId) {
					!collapsed(it, true)
				}
			},
			prepare = { context ->
				prepareSourcePort(
					context.surface,
					LayoutRect(0f, 0f, context.budget.width, context.budget.height)
				)
				checkNotNull(tree)
			}
		)

	fun prepareSearchPort(context: UiContentPreparation): UiContentLease {
		port("search")
		// Registered before mounting, so pending native inputs on the surface are cancelled when
		// the lease is cleaned up.
		context.deferCleanup("search-inputs") { NativePanelTree.cancelInputs(context.surface) }
		return SearchToolbar.mount(
			parent = context.surface,
			bounds = LayoutRect(0f, 0f, context.budget.width, context.budget.height),
			gap = metrics.buttonGap,
			state = state.input,
			peers = listOf(state.sourceBrowse.editor),
			metrics = metrics,
			reset = reset,
			changed = resultsChanged,
			popupHost = popupHost,
			canInteract = { canInteract() && context.acceptsInput() },
			contentActive = context::isContentActive,
			inputAdmission = context::inputAdmission
		).also { search = it.input }
	}

	fun filterBinding(
		plan: CatalogLayout.BrowserPlan = this.plan,
		groups: List<Group> = this.groups
	): UiExternalContent {
		// This is a stricter check than the size check in init: ids must match in the same order,
		// which also holds for any plan or groups passed in here.
		require(
			groups.map(Group::id) == plan.sections.map(CatalogLayout.FilterSection::id)
		) { "filter_region_section_identity_mismatch" }
		return object : UiExternalContent {
			override fun prepare(context: UiContentPreparation): UiContentLease =
				prepareFilterPort(context, plan, groups)
		}
	}

	private fun prepareFilterPort(
		context: UiContentPreparation,
		plan: CatalogLayout.BrowserPlan,
		groups: List<Group>
	): UiContentLease {
		// No filter content: every section must be collapsed, and nothing is mounted.
		if (plan.filterContentHeight == 0f) {
			require(plan.sections.all { it.visibility == UiVisibility.COLLAPSED }) {
				"filter_region_zero_visible_content"
			}
			return object : UiContentLease {
				override val contentHeight = context.budget.height

				override fun published() {
					controls = null
					mountedGroups = groups
				}
			}
		}
		context.deferCleanup("filter-inputs") { NativePanelTree.cancelInputs(context.surface) }
		val content = FilterRow(
			context.surface,
			plan.filterContentWidth,
			plan.filterContentHeight,
			root,
			false,
			canInteract = canInteract,
			contentActive = context::isContentActive,
			inputAdmission = context::inputAdmission
		)
		// The row itself is the first lease, and custom leases are added after it, so the group
		// lease closes all of them.
		val contents = mutableListOf<UiContentLease>(content)
		for (group in groups) {
			val section = plan.section(group.id)
			// Validated again because the plan passed here may not be the one checked in init.
			FilterGroupControl.validate(section, group.labels)
			// Hidden or collapsed sections are not mounted at all.
			if (section.visibility != UiVisibility.VISIBLE) {
				continue
			}
			val custom = group.custom
			if (custom != null) {
				if (section.title != null) {
					FilterGroupHeading.mount(
						content.panel,
						section.title,
						group.title!!,
						section.sectionHeading
					)
				}
				contents += custom(content, section, context)
			} else {
				FilterGroupControl.mount(
					controls = content,
					section = section,
					id = group.id,
					title = group.title,
					labels = group.labels,
					selected = group.selected,
					choose = group.choose,
					enabled = group.enabled
				)
			}
		}
		// Called after all groups are mounted, because it moves the finished row panel into a
		// scrolling viewport.
		mountFilterViewport(
			root = context.surface,
			bounds = LayoutRect(0f, 0f, context.budget.width, context.budget.height),
			contentHeight = plan.filterContentHeight,
			controls = content
		)
		val lease = UiContentLease.group(context.budget.height, contents)
		// controls is set only after the inner lease has published. On close, controls is cleared
		// only if it still points to this row, so closing an older lease after a newer one was
		// published leaves the newer row in place.
		return object : UiContentLease by lease {
			override fun published() {
				lease.published()
				controls = content
				mountedGroups = groups
			}

			override fun close() {
				try {
					lease.close()
				} finally {
					if (controls === content) {
						controls = null
					}
				}
			}
		}
	}

	fun prepareSourcePort(host: CustomPanelAPI, bounds: LayoutRect) {
		port("source")
		// refreshSources reads the lateinit search, which would throw if the search port had not
		// been prepared.
		check("search" in ports) { "filter_region_source_requires_search" }
		sourceHost = host
		sourceBounds = bounds
		refreshSources()
	}

	fun refreshSources() {
		check(!closed)
		sourceOwner?.let {
			// Only the CATALOG_SOURCE content is updated, and any status other than APPLIED is an
			// error.
			check(it.updateContents(setOf("CATALOG_SOURCE")) == UiUpdateStatus.APPLIED) {
				"filter_region_source_update_failed"
			}
			return
		}
		// Saves the scroll position of the outgoing tree before the slot replaces it.
		tree?.saveScroll()
		val host = sourceHost
		val bounds = sourceBounds
		val rows = SourceChoices.visibleRows(state, sources, nodeId) {
			!collapsed(it, true)
		}
		// The slot supplies the new surface and the window registration callback. The old tree is
		// replaced, not updated.
		tree = sourceSlot.replace(host, bounds) { surface, register ->
			ModSourceTree(
				parent = surface,
				width = bounds.width,
				height = bounds.height,
				rowHeight = plan.sourceRowHeight,
				gap = plan.sourceGap,
				picker = root,
				state = state,
				sources = sources,
				visibleRows = rows,
				nodeId = nodeId,
				metrics = metrics,
				refreshPresentation = presentationChanged,
				refreshResults = resultsChanged,
				collapsed = collapsed,
				toggleCollapsed = toggleCollapsed,
				canInteract = canInteract,
				orderSources = orderSources,
				modOnly = modOnly,
				contentActive = contentActive,
				registerSurface = register
			).also { it.usePanelReset(search.resetAction) }
		}
	}

	// Only the current tree keeps a scroll position. The filter viewport is not touched here.
	fun saveScroll() {
		tree?.saveScroll()
	}

	fun syncSelection() {
		if (closed) return
		// Order: the built-in choice row, then each mounted group's own sync, then the source
		// tree. When closed, nothing is synced.
		controls?.syncSelection()
		mountedGroups.forEach { it.sync?.invoke() }
		tree?.syncSelection()
	}

	fun replaceSources(values: List<ModSource>) {
		val designs = state.knownDesignGroups.mapValues { it.value.toList() }
		val currentSources = sources.map { it.id to it.name }
		val nextSources = values.map { it.id to it.name }
		// Sources are compared by (id, name) pairs in order. For example, the same ids with one
		// name changed, or sources in a different order, cause a rebuild, while equal pairs and
		// unchanged design groups only resync.
		if (currentSources == nextSources && designSignature == designs) {
			syncSelection()
			return
		}
		sources = values.toList()
		designSignature = designs
		refreshSources()
	}

	fun close() {
		closed = true
		sourceOwner = null
		// Both cleanup steps always run. The first failure is thrown, and a later, different
		// failure is added to it as suppressed.
		var failure: Throwable? = null
		try {
			tree?.saveScroll()
		} catch (throwable: Throwable) {
			failure = throwable
		}
		// Cleared even if saving the scroll position failed.
		tree = null
		try {
			sourceSlot.close()
		} catch (throwable: Throwable) {
			if (failure == null) {
				failure = throwable
			} else if (failure !== throwable) {
				failure.addSuppressed(throwable)
			}
		}
		failure?.let { throw it }
	}

	companion object {
		internal fun mountFilterViewport(
			root: CustomPanelAPI,
			bounds: LayoutRect,
			contentHeight: Float,
			controls: FilterRow
		) {
			// The row panel is taken off root and re-added inside a viewport sized to the bounds.
			// Its inner content uses the full contentHeight, so when it is taller than the
			// viewport it scrolls.
			root.removeComponent(controls.panel)
			val viewport = Global.getSettings().createCustom(bounds.width, bounds.height, null)
			val content = NativeControls.autoScrollContent(viewport, bounds.width, bounds.height, contentHeight)
			NativeControls.addMeasuredCustom(content.element, controls.panel)
			NativeControls.attach(viewport, content)
			// The viewport is placed at the top-left corner of the bounds within root.
			root.addComponent(viewport).inTL(bounds.x, bounds.y)
		}
	}
}
