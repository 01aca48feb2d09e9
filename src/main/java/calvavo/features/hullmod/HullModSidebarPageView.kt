/*
 * Mounts the hull-mod sidebar page as a natively driven UI tree built from the layout's page
 * geometry, with one slot for each layout node of positive height. Each slot creates a Port, which
 * callers reach through Prepared.get to attach content leases, and Prepared.publish must succeed
 * once everything is prepared. Every cleanup scope goes through retain. A shared available flag is
 * cleared when the retained scope is retired, so a tree or content that arrives late closes itself
 * and fails.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.game.ui.NativePanelTree
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.UiResourceScope

internal object HullModSidebarPageView {
	internal class Prepared(val tree: UiTreeHandle, private val ports: Map<String, Port>) {
		/**
		 * Fails for any key without a port, such as a zero-height node or a slot whose prepare
		 * never ran.
		 */
		operator fun get(key: String): Port = ports[key] ?: error("hullmod_page_port_unavailable:$key")
		fun publish() { check(tree.publishPrepared()) { "hullmod_page_publish_refused" } }
	}

	internal class Port(
		val surface: CustomPanelAPI,
		val budget: UiBudget,
		val canInteract: () -> Boolean,
		val contentActive: () -> Boolean,
		private val cleanup: UiResourceScope,
		private val retainPending: (UiResourceScope) -> Unit,
	) : UiContentLease {
		private val children = mutableListOf<UiContentLease>()
		override val contentHeight: Float get() = budget.height
		fun ownContent(key: String, value: UiContentLease) {
			// Once the port's own scope is retired, new content is owned by a fresh scope handed
			// to retainPending, so it is still closed later.
			val target = if (cleanup.isRetired) UiResourceScope().also(retainPending) else cleanup
			target.own(key, release = { value.close() })
			// The content is registered before this check, so content arriving for an inactive
			// slot is closed through its scope before the error is raised.
			if (!contentActive()) {
				target.close()
				error("hullmod_port_content_returned_after_retirement")
			}
			children += value
		}
		/**
		 * Rebuilt on every call, so each lifecycle call reaches all children added so far, sized
		 * to the budget height.
		 */
		private fun contents(): UiContentLease = UiContentLease.group(contentHeight, children)
		override fun setEnabled(value: Boolean) = contents().setEnabled(value)
		override fun activate() = contents().activate()
		override fun published() = contents().published()
		override fun deactivate() = contents().deactivate()
		override fun reactivate() = contents().reactivate()
		/**
		 * Children are dropped only when the scope actually closed, so a close that throws leaves
		 * them in place.
		 */
		override fun close() { try { cleanup.close() } finally { if (cleanup.isClosed) children.clear() } }
	}

	fun prepare(
		panel: CustomPanelAPI,
		layout: HullModSidebarBounds,
		canPrepare: () -> Boolean,
		retain: (UiResourceScope) -> Unit,
		contents: Map<String, UiExternalContent> = emptyMap(),
	): Prepared {
		check(canPrepare()) { "hullmod_page_owner_retired" }
		val geometry = checkNotNull(
			layout.pageGeometry,
		) { "hullmod_page_geometry_missing" }
		val contentBindings = contents.toMap()
		// Every supplied content key must name a layout node with positive height, since only
		// those nodes get a binding below.
		require(contentBindings.keys.all { key -> layout.nodes[key]?.let { rect -> rect.height > 0f } == true }) {
			"hullmod_page_content_port_missing"
		}
		val cleanup = UiResourceScope()
		var available = true
		// Retiring the retained scope marks the page as no longer available.
		cleanup.own("qualification", { available = false }, {})
		retain(cleanup)
		try {
			val ports = linkedMapOf<String, Port>()
			val bindings = layout.nodes.filterValues { it.height > 0f }.keys.associateWith { key ->
				object : UiExternalContent {
					override fun prepare(context: UiContentPreparation): UiContentLease {
						// Input cancellation and content ownership are deferred on the context, so
						// they run when that slot is torn down.
						context.deferCleanup("input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
						val ownership = UiResourceScope()
						context.deferCleanup("content", ownership)
						val port = Port(
							context.surface,
							context.budget,
							context::acceptsInput,
							context::isContentActive,
							ownership,
							retain,
						)
						// Keeps the first port if a slot is prepared again, while publishing
						// overwrites the entry with the port that was published.
						ports.putIfAbsent(key, port)
						contentBindings[key]?.prepare(context)?.let { child -> port.ownContent("content", child) }
						return object : UiContentLease by port {
							override fun published() { port.published(); ports[key] = port }
						}
					}
				}
			}
			val owner = object : UiTreeOwner {
				override fun isContentActive(): Boolean = available && canPrepare()
				override fun action(value: UiTreeAction) = error("hullmod_page_has_no_business_actions")
			}
			fun retainTree(handle: UiTreeHandle) {
				// After retirement the handle is owned by its own separately retained scope, which
				// is then closed at once.
				val target = if (available && !cleanup.isClosed) cleanup else UiResourceScope()
				target.own("page-tree", release = { handle.close() })
				if (target !== cleanup) retain(target)
				if (!available || !canPrepare()) {
					target.close()
					error("hullmod_page_tree_returned_after_retirement")
				}
			}
			val tree = try {
				UiTreeHandle(
					MountedUiTree.prepareGeometry(
						panel,
						geometry.budget,
						geometry,
						owner,
						UiTreeDriveMode.NATIVE,
						UiTreeBindings(bindings),
						null,
					),
				)
			} catch (failure: UiTreeMountException) {
				// A failed mount still carries resources in failure.cleanup, and these are
				// retained so they get closed before the failure is rethrown.
				retainTree(failure.cleanup)
				throw failure
			}
			retainTree(tree)
			return Prepared(tree, ports)
		} catch (failure: Throwable) {
			try {
				cleanup.close()
			} catch (close: Throwable) {
				// Skips addSuppressed when the close error is the same object, because a throwable
				// cannot suppress itself.
				if (close !== failure) failure.addSuppressed(close)
			}
			throw failure
		}
	}
}
