/*
 * Collects rectangular content ports for a picker dialog, then mounts them as one layered UI tree
 * on a new carrier panel added to the host, or updates the page already stored in the dialog's
 * picker session. Each port records its bounds in dialog space, its content builder and optional
 * inputs; on submit the ports' enclosing rectangle sizes the carrier and every port is placed
 * relative to that rectangle's corner. Ports whose inputs are unchanged keep their previous
 * content revision, while the others take the new page revision. An assembly is single-use: every
 * port call and submit check a sealed flag that submit sets once the description is built. Mounted
 * keeps the committed page between assemblies, and CarrierGeometryChange and ProjectionChange
 * apply native size changes that can be undone when a mount or update does not go through.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.api.ui.UiAlignment
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.api.ui.UiTreeUpdate
import calvavo.api.ui.UiUpdateStatus
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePresentationOwner
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.controls.UiRetainedContent
import calvavo.ui.style.UiPalette

/**
 * host receives the carrier panel on first mount, dialog is both the reference frame for port
 * coordinates and the key for the picker session, and commandsAvailable gates commands of the
 * prepared content and the carrier's page.
 */
internal class PickerPageAssembly(
    private val host: UIPanelAPI,
    internal val dialog: UIPanelAPI,
    internal val commandsAvailable: () -> Boolean
) {
    /**
     * Kept in registration order, which becomes the child order of the page's layers group.
     */
    private val ports = mutableListOf<Port>()
    /**
     * Set by callers to a viewport and its projected rectangle in dialog space; viewportPort uses
     * the rectangle only when the very same viewport instance is passed.
     */
    internal var resultViewport: Pair<UIComponentAPI, LayoutRect>? = null
    /**
     * Set by submit once the description is built; after that every port call and submit throw,
     * even if the mount or update then fails.
     */
    private var sealed = false
    /**
     * The page committed through this assembly, either the session's previous page after an
     * applied update or a newly mounted one; publishSidebar requires it.
     */
    private var mountedPage: Mounted? = null

    /**
     * Dependency key for a port's content: two inputs are equal only when they hold the same
     * object instances in the same order and equal values, so a change in either gives the port a
     * new content revision. Both lists are copied with toList, so later edits to the caller's
     * lists do not affect equality.
     */
    internal class ContentInputs(
        objects: List<Any>,
        values: List<Any?>
    ) {
        private val objects = objects.toList()
        private val values = values.toList()

        /**
         * Appends the port size to the values, so inputs that were equal stop matching once the
         * size changes, e.g. from 200x40 to 200x48.
         */
        fun withSize(width: Float, height: Float) = ContentInputs(objects, values + listOf(width, height))

        // Objects are compared by identity, values by equality.
        fun dependsOnAny(retired: List<Any>) = objects.any { object_ -> retired.any { it === object_ } }

        /**
         * Objects are compared index by index with ===, so two distinct but equal instances count
         * as different inputs.
         */
        override fun equals(other: Any?): Boolean {
            return other is ContentInputs &&
                objects.size == other.objects.size &&
                objects.indices.all { objects[it] === other.objects[it] } &&
                values == other.values
        }

        /**
         * Starts from the values' hash and folds in identity hashes of the objects, matching
         * equals: identical objects with equal values hash alike.
         */
        override fun hashCode(): Int {
            return objects.fold(values.hashCode()) { acc, value ->
                31 * acc + System.identityHashCode(value)
            }
        }
    }

    /**
     * bounds are in dialog space; contentPort allows contentRevision or inputs but never both.
     */
    internal data class Port(
        val key: String,
        val bounds: LayoutRect,
        val contentRevision: Long?,
        val build: UiExternalContent,
        val inputs: ContentInputs? = null
    )

    /**
     * Thrown by submit when the previous page's update is not applied; revision is the tree
     * revision read before the attempt.
     */
    internal class UpdateRejected(
        val page: Mounted,
        private val revision: Long,
        val status: UiUpdateStatus
    ) :
        IllegalStateException("picker_page_update_$status") {
        /**
         * True only for a FAILED status where the tree is still active, still at the revision from
         * before the attempt, and the carrier still sits directly under host, so the previously
         * committed page is left in place.
         */
        fun retainsCommittedPage() = status == UiUpdateStatus.FAILED &&
            page.tree?.state() == UiTreeState.ACTIVE &&
            page.tree?.revision() == revision &&
            NativePanelTree.isDirectChild(page.host, page.carrier.panel)
    }

    /**
     * Committed page state: the carrier with its bounds plus the last applied description, content
     * inputs and bindings, which update and retireDependencies replace only after the tree reports
     * APPLIED.
     */
    internal class Mounted(
        val host: UIPanelAPI,
        val dialog: UIPanelAPI,
        val carrier: FilterRow,
        private var carrierBounds: LayoutRect,
        private var description: UiTreeDescription,
        private var contentInputs: Map<String, ContentInputs>,
        private var contentBindings: UiTreeBindings
    ) {
        /**
         * Null until the mount returns; after a UiTreeMountException it holds that exception's
         * cleanup handle instead.
         */
        var tree: UiTreeHandle? = null
        /**
         * True while submit mounts the tree; submit's finally clears it, and close and update
         * refuse to run while it is set.
         */
        var preparing = true
        private var sidebarSurface: NativePresentationOwner? = null

        /**
         * Reuses the open presentation owner by refreshing its roots; a closed or missing owner is
         * replaced with a new one, which close later releases.
         */
        fun publishSidebar(roots: List<UIComponentAPI>): NativePresentationOwner {
            val current = sidebarSurface?.takeIf { !it.isClosed }
            if (current != null) {
                current.refreshRoots(roots)
                return current
            }
            return NativePresentationOwner.prepare(roots).also { sidebarSurface = it }
        }

        /**
         * Closes the tree before the sidebar surface; either may be null, e.g. when the mount
         * failed before any tree handle existed.
         */
        fun close() {
            check(!preparing) { "picker_page_tree_preparing" }
            tree?.close()
            sidebarSurface?.close()
        }

        /**
         * Returns nextRevision when the inputs differ from those recorded for key, including when
         * none were recorded; otherwise it reuses the revision of that key's external child in the
         * last applied description. Example: with unchanged inputs on page revision 3 and the port
         * last at revision 1, the result stays 1.
         */
        fun contentRevision(key: String, inputs: ContentInputs, nextRevision: Long): Long {
            if (contentInputs[key] != inputs) return nextRevision
            return description.root.children.single { it.key == key }.let { it as UiNode.External }
                .contentRevision
        }

        /**
         * Removes every port whose inputs hold any retired object: builds a description one
         * revision later without those children, drops their bindings, and updates the tree with
         * the removed keys plus the group key as changed. Any status other than APPLIED throws
         * before local state changes.
         */
        fun retireDependencies(retired: List<Any>) {
            val retiredKeys = contentInputs.filterValues { it.dependsOnAny(retired) }.keys
            // No port depends on the retired objects, so the tree keeps its revision.
            if (retiredKeys.isEmpty()) return
            val root = checkNotNull(tree)
            val group = description.root as UiNode.Group
            val next = UiTreeDescription(
                root.revision() + 1L,
                UiNodes.layers(group.key, group.children.filterNot { it.key in retiredKeys }, group.style)
            )
            val bindings = UiTreeBindings(contentBindings.external.filterKeys { it !in retiredKeys })
            val status = root.update(
                root.revision(),
                UiTreeUpdate(
                    next,
                    retiredKeys + group.key,
                    bindings = bindings
                )
            )
            check(status == UiUpdateStatus.APPLIED) { "picker_native_dependencies_retirement_failed" }
            description = next
            contentInputs = contentInputs.filterKeys { it !in retiredKeys }
            contentBindings = bindings
        }

        /**
         * Updates the mounted tree at its current revision. The changed keys cover all child keys
         * of the old and new description plus the page group, so removed, added and kept ports are
         * all revisited. A budget and a combined prepared change are passed only when there is a
         * native change or the carrier bounds differ; otherwise a plain update is made.
         */
        fun update(
            nextBounds: LayoutRect,
            next: UiTreeDescription,
            bindings: UiTreeBindings,
            nextInputs: Map<String, ContentInputs>,
            nativeChange: UiPreparedChange?
        ): UiUpdateStatus {
            // An update needs the carrier to still be a direct child of host; a page whose carrier
            // was removed cannot be updated.
            check(!preparing && NativePanelTree.isDirectChild(host, carrier.panel)) {
                "picker_page_host_retired"
            }
            val root = checkNotNull(tree)
            val update = UiTreeUpdate(
                next,
                (description.root.children.map { it.key } +
                    next.root.children.map { it.key } +
                    "picker.page").toSet(),
                bindings = bindings
            )
            val before = carrierBounds
            val resized = before != nextBounds
            val budget = UiBudget(0f, 0f, nextBounds.width, nextBounds.height)
            // The native change is listed before the carrier geometry, so ProjectionChange's
            // reverse close restores the carrier before undoing the native change.
            val status = if (nativeChange != null || resized) {
                root.update(
                    root.revision(),
                    update,
                    budget,
                    ProjectionChange(
                        listOfNotNull(
                            nativeChange,
                            resized.takeIf { it }?.let { CarrierGeometryChange(carrier, before, nextBounds) }
                        )
                    )
                )
            } else {
                root.update(root.revision(), update)
            }
            // Stored state follows the tree only on APPLIED, so a failed update leaves the old
            // bounds, description and inputs for the next submit.
            if (status == UiUpdateStatus.APPLIED) {
                carrierBounds = nextBounds
                description = next
                contentInputs = nextInputs
                contentBindings = bindings
            }
            return status
        }
    }

    /**
     * Resizes and moves the carrier on commit; close restores the previous size and position only
     * after a commit was attempted, so closing an uncommitted change, or closing twice, does
     * nothing.
     */
    private class CarrierGeometryChange(
        val carrier: FilterRow,
        val before: LayoutRect,
        val next: LayoutRect
    ) : UiPreparedChange {
        private var attempted = false

        override fun commit() {
            attempted = true
            carrier.panel.position.setSize(next.width, next.height)
            // Throws when the panel does not take the exact size; attempted is already set, so
            // close still restores the old geometry.
            check(carrier.panel.position.width == next.width && carrier.panel.position.height == next.height) {
                "picker_carrier_size_unresolved"
            }
            // Position is set only after the size check passes.
            carrier.panel.position.inTL(next.x, next.y)
        }

        override fun close() {
            if (!attempted) return
            carrier.panel.position.setSize(before.width, before.height)
            carrier.panel.position.inTL(before.x, before.y)
            attempted = false
        }
    }

    private class ProjectionChange(
        private val changes: List<UiPreparedChange>
    ) : UiPreparedChange {
        /**
         * Commits in list order; a commit that throws leaves later changes uncommitted, and close
         * still visits every change.
         */
        override fun commit() = changes.forEach(UiPreparedChange::commit)

        // Changes are closed in reverse order; the first failure is rethrown with later ones suppressed.
        override fun close() {
            var failure: Throwable? = null
            for (change in changes.asReversed()) {
                try {
                    change.close()
                } catch (throwable: Throwable) {
                    val current = failure
                    if (current == null) {
                        failure = throwable
                    } else if (current !== throwable) {
                        current.addSuppressed(throwable)
                    }
                }
            }
            failure?.let { throw it }
        }
    }

    /**
     * Lease for an editor port that groups the row and its search control under the row panel's
     * height; all lease behaviour comes through delegation.
     */
    internal class EditorLease(
        val row: FilterRow,
        val editor: SearchControl
    ) : UiContentLease by UiContentLease.group(row.panel.height, listOf(row, editor))

    /**
     * Valid only after submit committed a page whose tree is active and whose carrier still sits
     * directly under host.
     */
    fun publishSidebar(roots: List<UIComponentAPI>): NativePresentationOwner =
        checkNotNull(mountedPage) { "picker_page_not_committed" }.let { page ->
            check(
                page.tree?.state() == UiTreeState.ACTIVE &&
                    NativePanelTree.isDirectChild(host, page.carrier.panel)
            ) { "picker_page_host_retired" }
            page.publishSidebar(roots)
        }

    // Bounds are relative to the inner panel and are moved into dialog space.
    fun innerPort(
        key: String,
        inner: UIPanelAPI,
        bounds: LayoutRect,
        inputs: ContentInputs? = null,
        build: UiContentPreparation.() -> UiContentLease
    ) = contentPort(
        key,
        bounds.copy(
            x = inner.left - dialog.left + bounds.x,
            y = dialog.top - inner.top + bounds.y
        ),
        contentRevision = null,
        build = UiExternalContentAdapter(build),
        inputs = inputs
    )

    // A projected rectangle recorded for this viewport is preferred over its native position.
    fun viewportPort(
        key: String,
        viewport: UIComponentAPI,
        inputs: ContentInputs? = null,
        build: UiContentPreparation.() -> UiContentLease
    ) {
        // Checked here as well because an empty viewport returns before contentPort runs.
        check(!sealed) { "picker_page_already_attempted" }
        // Only the same viewport instance matches; any other component uses its native size and
        // position.
        val projectedViewport = resultViewport?.takeIf { it.first === viewport }?.second
        val width = projectedViewport?.width ?: viewport.width
        val height = projectedViewport?.height ?: viewport.height
        // Negative, NaN or infinite sizes throw, while a zero size reaches the empty case below.
        require(width.isFinite() && height.isFinite() && width >= 0f && height >= 0f) {
            "picker_viewport_invalid"
        }
        // Example: a list collapsed to 0 px high is skipped, so if it was the only port, submit
        // fails with picker_page_empty.
        if (width == 0f || height == 0f) {
            // An empty viewport gets no port.
            if (RefitSettings.dumpUiDiagnostics) {
                val lifecycle = RFDebugLog.lifecycle(dialog, "picker")
                RFDebugLog.diagnostic(
                    "picker_overlay_port",
                    "picker",
                    lifecycle,
                    key,
                    "prepare",
                    "skipped",
                    "empty_viewport",
                    mapOf("width" to width, "height" to height)
                )
            }
            return
        }
        // Native bounds use the same dialog-space conversion as innerPort: offset from the
        // dialog's left and distance below its top.
        val bounds = projectedViewport ?: LayoutRect(
            viewport.left - dialog.left,
            dialog.top - viewport.top,
            width,
            height
        )
        contentPort(
            key = key,
            bounds = bounds,
            contentRevision = null,
            build = UiExternalContentAdapter(build),
            inputs = inputs
        )
    }

    /**
     * Wraps a plain panel builder: it runs on the prepared surface, and the lease groups no
     * components and reports the surface height after building.
     */
    fun port(
        key: String,
        bounds: LayoutRect,
        inputs: ContentInputs? = null,
        build: (CustomPanelAPI) -> Unit
    ) = contentPort(
        key = key,
        bounds = bounds,
        contentRevision = null,
        build = UiExternalContentAdapter { context ->
            build(context.surface)
            UiContentLease.group(context.surface.height, emptyList())
        },
        inputs = inputs
    )

    /**
     * The builder receives the surface's content-parent and command gates as its activeEditor and
     * commandsReady predicates. Its inputs hold only the current accent colour, so an accent
     * change gives the editor a new content revision.
     */
    fun editorPort(
        key: String,
        bounds: LayoutRect,
        build: (
            surface: CustomPanelAPI,
            activeEditor: () -> Boolean,
            commandsReady: () -> Boolean
        ) -> Pair<FilterRow, SearchControl>
    ) = contentPort(
        key = key,
        bounds = bounds,
        contentRevision = null,
        build = PickerPageAssemblyEditorPort(build),
        inputs = ContentInputs(emptyList(), listOf(UiPalette.accent()))
    )

    // An explicit content revision is used for this port instead of the page revision.
    fun qualifiedPort(
        key: String,
        bounds: LayoutRect,
        contentRevision: Long? = null,
        inputs: ContentInputs? = null,
        build: (
            surface: CustomPanelAPI,
            activeEditor: () -> Boolean,
            commandsReady: () -> Boolean
        ) -> UiContentLease
    ) = contentPort(
        key = key,
        bounds = bounds,
        contentRevision = contentRevision,
        build = PickerPageAssemblyQualifiedPort(build),
        inputs = inputs
    )

    /**
     * Every port kind ends here. The key must be non-blank, not the page group's key, and unique
     * in this assembly; an explicit revision must be non-negative and excludes inputs; bounds must
     * be finite with positive width and height.
     */
    fun contentPort(
        key: String,
        bounds: LayoutRect,
        contentRevision: Long? = null,
        inputs: ContentInputs? = null,
        build: UiExternalContent
    ) {
        check(!sealed) { "picker_page_already_attempted" }
        // picker.page is reserved for the group node and is always in an update's changed keys.
        require(key.isNotBlank() && key != "picker.page") { "picker_page_invalid_key" }
        require(ports.none { it.key == key }) { "picker_page_duplicate_port" }
        require(contentRevision == null || contentRevision >= 0L) {
            "picker_page_invalid_content_revision"
        }
        require(contentRevision == null || inputs == null) {
            "picker_page_conflicting_content_dependencies"
        }
        require(
            listOf(bounds.x, bounds.y, bounds.width, bounds.height).all {
                it.isFinite()
            } && bounds.width > 0f && bounds.height > 0f
        ) { "picker_page_invalid_port" }
        // Retained content keeps its inputs as given; other content has the port size appended, so
        // resizing such a port changes its content revision.
        ports += Port(
            key,
            bounds.copy(),
            contentRevision,
            build,
            if (build is UiRetainedContent) inputs else inputs?.withSize(bounds.width, bounds.height)
        )
    }

    /**
     * Seals the assembly, builds one layered description from the ports, and then either updates
     * the session's previous page or mounts a new carrier; both paths return the carrier panel.
     */
    fun submit(nativeChange: UiPreparedChange? = null): CustomPanelAPI {
        check(!sealed) { "picker_page_already_attempted" }
        require(ports.isNotEmpty()) { "picker_page_empty" }
        // The envelope's corner becomes the carrier origin and is subtracted from each port.
        // Example: a port at (30, 50) in an envelope with corner (10, 20) is positioned at (20,
        // 30).
        val envelope = RectGeometry.enclosing(ports.map(Port::bounds), true)
        val left = envelope.x
        val bottom = envelope.y
        val width = envelope.width
        val height = envelope.height
        val budget = UiBudget(0f, 0f, width, height)
        val session = PickerIntegration.session(dialog)
        val previous = session.page
        // A new page starts at revision 0; an update uses one past the previous tree's revision,
        // e.g. 4 after 3.
        val revision = previous?.tree?.revision()?.plus(1L) ?: 0L
        // Only ports with inputs are recorded; a port without them gets a fresh revision on every
        // submit unless it was given an explicit one.
        val inputs = ports.mapNotNull { port -> port.inputs?.let { port.key to it } }.toMap()
        // Content revision per child: with inputs, the previous page's revision when they are
        // unchanged or else the new page revision; without inputs, the explicit revision or the
        // page revision. Example: on page revision 5, unchanged inputs last at 2 keep 2, and a
        // port with neither gets 5.
        val description = UiTreeDescription(
            revision,
            UiNodes.layers(
                "picker.page",
                ports.map { port ->
                    val contentRevision = port.inputs?.let { current ->
                        previous?.contentRevision(port.key, current, revision) ?: revision
                    } ?: port.contentRevision ?: revision
                    // Preferred and maximum sizes are both the port size, which pins each child to
                    // its bounds at its offset from the envelope corner.
                    UiNodes.external(
                        port.key,
                        port.key,
                        contentRevision,
                        UiContentMode.PREPARED,
                        UiNodeStyle(
                            preferredWidth = port.bounds.width,
                            maxWidth = port.bounds.width,
                            preferredHeight = port.bounds.height,
                            maxHeight = port.bounds.height,
                            margin = UiEdges(
                                port.bounds.x - left,
                                port.bounds.y - bottom
                            ),
                            alignment = UiAlignment.START
                        )
                    )
                }
            )
        )
        // Sealed before any tree work, so a failed update or mount still leaves this assembly
        // unusable.
        sealed = true
        val contentBindings = UiTreeBindings(
            ports.associate { port ->
                fun preparePort(context: UiContentPreparation): UiContentLease {
                    context.restrictContentParent {
                        session.open && session.cleanupFailure == null
                    }
                    context.restrictCommands { session.open && commandsAvailable() }
                    context.deferCleanup(
                        "page-port-input",
                        AutoCloseable { NativePanelTree.cancelInputs(context.surface) }
                    )
                    return UiPerformance.measure(
                        dialog,
                        if (session.fighter) "wing" else "weapon",
                        UiPerformance.Operation.PICKER_PORT_PREPARE
                    ) {
                        port.build.prepare(context)
                    }
                }
                val build = port.build
                // Retained content keeps its other behaviour through delegation; only prepare is
                // replaced by the gated version.
                port.key to if (build is UiRetainedContent) {
                    object : UiRetainedContent by build {
                        override fun prepare(context: UiContentPreparation): UiContentLease = preparePort(context)
                    }
                } else {
                    UiExternalContentAdapter(::preparePort)
                }
            }
        )
        if (previous != null) {
            // A session page mounted for another host or dialog is never reused.
            if (previous.host !== host || previous.dialog !== dialog) {
                throw IllegalStateException("picker_page_host_changed")
            }
            // Read before the update so UpdateRejected can tell whether the committed page was
            // left untouched.
            val expectedRevision = checkNotNull(previous.tree).revision()
            val status = previous.update(
                LayoutRect(left, bottom, width, height),
                description,
                contentBindings,
                inputs,
                nativeChange
            )
            if (status != UiUpdateStatus.APPLIED) {
                throw UpdateRejected(previous, expectedRevision, status)
            }
            mountedPage = previous
            if (RefitSettings.dumpUiDiagnostics) {
                val lifecycle = RFDebugLog.lifecycle(dialog, "picker")
                RFDebugLog.diagnostic(
                    "picker_page_tree",
                    "picker",
                    lifecycle,
                    "picker.page",
                    "update",
                    "success",
                    fields = mapOf(
                        "assembly" to "shared-ui-tree",
                        "rootIdentity" to previous.tree?.identity(),
                        "ports" to ports.size
                    )
                )
            }
            // The existing carrier is returned; an update adds no new panel.
            return previous.carrier.panel
        }
        // Assigned inside the mount factory; reading it before the factory runs would throw
        // UninitializedPropertyAccessException.
        lateinit var carrier: FilterRow
        val carrierRef = Ref.ObjectRef<FilterRow>()
        // The carrier is sized to the envelope and added to host through the session's cleanup
        // mount; its page gate follows commandsAvailable.
        session.cleanup.mount(
            host,
            {
                FilterRow(
                    host,
                    width,
                    height,
                    dialog,
                    refreshPickerOnAction = false,
                    canInteract = { commandsAvailable() },
                    attachToParent = false,
                    contentActive = { true }
                ).also { carrier = it; carrierRef.element = it }.panel
            }
        ) { surface -> host.addComponent(surface) }
        val mounted = Mounted(
            host,
            dialog,
            carrier,
            LayoutRect(left, bottom, width, height),
            description,
            inputs,
            contentBindings
        )
        // When the carrier releases its resources, the session drops this page only if it is still
        // the current one, and then the page closes.
        carrier.retainResource("page-tree") {
            if (session.page === mounted) session.page = null
            mounted.close()
        }
        val owner = PickerPageAssemblyTreeOwner(carrierRef)
        // The native change commits before the carrier moves to the envelope corner, and both
        // happen before the tree mounts, each step timed on its own.
        try {
            UiPerformance.measure(
                dialog,
                if (session.fighter) "wing" else "weapon",
                UiPerformance.Operation.PICKER_NATIVE_COMMIT
            ) {
                nativeChange?.commit()
                carrier.panel.position.inTL(left, bottom)
            }
            mounted.tree = UiPerformance.measure(
                dialog,
                if (session.fighter) "wing" else "weapon",
                UiPerformance.Operation.PICKER_TREE_MOUNT
            ) {
                PickerPageAssemblyCarrierMount(carrierRef, budget, description, owner, contentBindings)()
            }
        } catch (failure: Throwable) {
            // A mount exception carries a cleanup handle, kept as the tree so that closing the
            // page also closes it.
            if (failure is UiTreeMountException) {
                mounted.tree = failure.cleanup
            }
            // Undoes the native change; if that fails, the error is suppressed into the original
            // failure.
            try {
                nativeChange?.close()
            } catch (recovery: Throwable) {
                if (recovery !== failure) failure.addSuppressed(recovery)
                // The native change is closed again when the carrier releases its resources.
                carrier.retainResource("native-geometry-recovery") {
                    nativeChange?.close()
                }
            }
            throw failure
        }
        finally {
            // Cleared on both success and failure, so close can run from the carrier's release
            // action.
            mounted.preparing = false
        }
        // Only a successful mount becomes the session page and this assembly's committed page.
        session.page = mounted
        mountedPage = mounted
        if (RefitSettings.dumpUiDiagnostics) {
            val lifecycle = RFDebugLog.lifecycle(dialog, "picker")
            RFDebugLog.diagnostic(
                "picker_page_tree",
                "picker",
                lifecycle,
                "picker.page",
                "mount",
                "success",
                fields = mapOf(
                    "assembly" to "shared-ui-tree",
                    "rootIdentity" to mounted.tree?.identity(),
                    "ports" to ports.size
                )
            )
        }
        // The newly mounted carrier, already positioned at the envelope corner within host.
        return carrier.panel
    }

}
