/*
 * Builds the production order screen's fixed filter region as one shared UI tree. Each visible
 * section of the layout plan adds an optional heading leaf, then either one range control or one
 * toggle per fixed catalog entry, each registered under its layout key in an ordered content map.
 * The map becomes the bindings of a tree mounted on a host panel sized to the fixed geometry. The
 * handle goes to retain before it is published, and success is logged. Every user change is routed
 * through Commands.submit and gated by the preparation's input acceptance.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import lunalib.lunaUI.elements.LunaElement

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiVisibility
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.WeaponState
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.sources.SourceCatalogs
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterGroupHeading
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.RangeControl

internal object ProductionOrderFixedView {
    /**
     * Callbacks supplied by the owning screen; the AutoCloseable returned by bindSelection is
     * deferred as the leaf's "selection" cleanup, so the binding lasts only as long as the leaf.
     */
    class Commands(
        val bindSelection: (String, LunaElement, () -> Boolean) -> AutoCloseable,
        val selected: (
            ProductionOrderSourceTags.Group,
            SourceCatalogs.Entry,
        ) -> Boolean,
        val submit: (() -> Unit) -> Unit,
        val choose: (
            ProductionOrderSourceTags.Group,
            SourceCatalogs.Entry,
        ) -> Unit,
        val rangeChanged: (Float, Float) -> Unit,
    )

    /**
     * The default admission mirrors canInteract, so by default input is blocked whenever the owner
     * is no longer interactive. Any failure after the host is created throws, after whatever was
     * built has been passed to retain.
     */
    fun mount(
        panel: CustomPanelAPI,
        layout: ProductionOrderLayoutPlan,
        state: ProductionOrderExtraFilters.State,
        commands: Commands,
        canInteract: () -> Boolean,
        retain: (UiTreeHandle) -> Unit,
        commandAdmission: () -> UiInputAdmission = {
            if (canInteract()) {
                UiInputAdmission.ALLOWED
            } else {
                UiInputAdmission.BLOCKED
            }
        },
    ) {
        // Mounting is refused outright once the owner has retired, before any panel is touched.
        if (!canInteract()) {
            throw IllegalStateException("production_fixed_owner_retired")
        }
        val geometry = layout.fixedGeometry
        // When every fixed section is collapsed nothing is mounted, and the plan must then carry
        // no geometry; the check enforces that pairing.
        if (layout.fixed.all {
                it.group.visibility == UiVisibility.COLLAPSED
            }
        ) {
            check(geometry == null)
            return
        }
        // At least one visible section exists here, so geometry is required.
        if (geometry == null) {
            throw IllegalStateException("production_fixed_geometry_missing")
        }
        // Insertion order is kept, so leaves are bound in section order, heading before its
        // choices.
        val contents = LinkedHashMap<String, UiExternalContent>()
        layout.fixed.forEach { section ->
            section.headingKey?.let { key ->
                contents.mountContent(key) { prepared ->
                    FilterGroupHeading.mount(
                        parent = prepared.surface,
                        bounds = LayoutRect(
                            0f, 0f,
                            prepared.budget.width,
                            prepared.budget.height,
                        ),
                        text = ProductionOrderSourceTags
                            .heading(section.group),
                        section = true,
                    )
                    // Headings take no input; the lease just reports the full budget height.
                    UiContentLease.passive(
                        prepared.budget.height,
                    )
                }
            }
            // A range section must own exactly one choice key; single() throws if the plan gives
            // zero or several.
            if (ProductionOrderExtraFilters.control(
                    section.group.id,
                ) == ProductionOrderExtraFilters.Control.RANGE
            ) {
                contents.mountContent(
                    section.choiceKeys.single(),
                ) { prepared ->
                    val draft = WeaponState()
                    draft.lowerRange = state.weapon.lowerRange
                    draft.upperRange = state.weapon.upperRange
                    RangeControl(
                        parent = prepared.surface as UIPanelAPI,
                        width = prepared.budget.width,
                        height = prepared.budget.height,
                        data = draft,
                        metrics = layout.metrics,
                        canInteract = { prepared.acceptsInput() },
                        contentActive = prepared::isContentActive,
                        changed = { submitRange(draft, commands, prepared) },
                    )
                }
            } else {
                val entries =
                    ProductionOrderSourceTags.fixedEntries(
                        section.group,
                    )
                // Keys and entries pair by index, so three fixed entries need exactly three keys,
                // and the key at index 1 shows entries[1].
                check(entries.size == section.choiceKeys.size)
                section.choiceKeys.forEachIndexed { index, key ->
                    contents.mountContent(key) { prepared ->
                        val entry = entries[index]
                        FilterGroupControl.mountLuna(
                            parent = prepared.surface,
                            cells = listOf(
                                LayoutRect(
                                    0f, 0f,
                                    prepared.budget.width,
                                    prepared.budget.height,
                                ),
                            ),
                            labels = listOf(entry.label),
                            bind = { _, element ->
                                prepared.deferCleanup(
                                    "selection",
                                    commands.bindSelection(
                                        section.group.id,
                                        element,
                                        {
                                        // Evaluated on each query rather than captured, so the
                                        // toggle reflects the current selection.
                                        commands.selected(
                                            section.group,
                                            entry,
                                        )
                                    }),
                                )
                            },
                            submit = { action ->
                                if (prepared.acceptsInput()) {
                                    // Acceptance is checked twice: before queueing, and again when
                                    // submit runs the action, because the leaf may stop accepting
                                    // input in between.
                                    commands.submit {
                                        if (
                                            prepared.acceptsInput()
                                        ) {
                                            action()
                                        }
                                    }
                                }
                            },
                            choose = {
                                commands.choose(
                                    section.group,
                                    entry,
                                )
                            },
                            canInteract = { prepared.acceptsInput() },
                        )
                        // Toggles report their full budget height as a passive lease.
                        UiContentLease.passive(
                            prepared.budget.height,
                        )
                    }
                }
            }
        }
        // The host spans the fixed budget and is pinned at the panel's top-left, where the tree
        // lays out its leaves.
        val host = Global.getSettings().createCustom(
            geometry.budget.width,
            geometry.budget.height,
            null,
        )
        panel.addComponent(host).inTL(0f, 0f)
        // On a mount failure the exception's cleanup handle is retained, so partly built content
        // is released through the same owner path, and the failure is then rethrown.
        val tree = try {
            UiTreeHandle(
                MountedUiTree.prepareGeometry(
                    host = host as UIPanelAPI,
                    budget = geometry.budget,
                    geometry = geometry,
                    owner = object : UiTreeOwner {
                        override fun isContentActive() =
                            canInteract()

                        override fun inputAdmission() =
                            commandAdmission()

                        // This tree issues no actions, so any action reaching the owner is treated
                        // as a broken invariant.
                        override fun action(value: UiTreeAction) =
                            throw IllegalStateException(
                                "production_fixed_has_no_tree_actions",
                            )
                    },
                    mode = UiTreeDriveMode.NATIVE,
                    bindings = UiTreeBindings(contents),
                    parent = null,
                ),
            )
        } catch (failure: UiTreeMountException) {
            retain(failure.cleanup)
            throw failure
        }
        // Retained before publishing so a refused publish still leaves the tree owned and
        // releasable.
        retain(tree)
        if (!tree.publishPrepared()) {
            throw IllegalStateException(
                "production_fixed_publish_refused",
            )
        }
        // The leaf count covers headings, range controls and toggles together.
        RFDebugLog.diagnostic(
            feature = "production_order_ui",
            panel = "production",
            lifecycle = RFDebugLog.lifecycle(
                panel,
                "production-fixed",
            ),
            target = "fixed_region",
            phase = "mount",
            status = "success",
            fields = mapOf(
                "assembly" to "shared-ui-tree",
                "rootIdentity" to tree.identity(),
                "leaves" to contents.size,
            ),
        )
    }

    /**
     * The bounds are read at call time, so a later edit to the draft does not change what the
     * queued submit sends; acceptance is checked again when the submit runs, as for toggles.
     */
    internal fun submitRange(
        draft: WeaponState,
        commands: Commands,
        prepared: UiContentPreparation,
    ) {
        val lower = draft.lowerRange
        val upper = draft.upperRange
        commands.submit(GuardedAction(prepared) { commands.rangeChanged(lower, upper) })
    }

    /**
     * Wraps each leaf so that every prepared surface has its pending native inputs cancelled on
     * release, whatever create builds.
     */
    private fun LinkedHashMap<String, UiExternalContent>
        .mountContent(
            key: String,
            create: (UiContentPreparation) -> UiContentLease,
        ) {
        // put returns the previous binding for the key, so a repeated key fails the check with
        // that key in the message.
        check(
            put(
                key,
                object : UiExternalContent {
                    override fun prepare(
                        context: UiContentPreparation,
                    ): UiContentLease {
                        // Pending native inputs on the surface are cancelled when the content is released.
                        context.deferCleanup(
                            "controls",
                            AutoCloseable {
                                NativePanelTree.cancelInputs(
                                    context.surface,
                                )
                            },
                        )
                        // The cancel cleanup is deferred before create runs, so it is registered
                        // even if create throws.
                        return create(context)
                    }
                },
            ) == null,
        ) { "production_fixed_duplicate_binding:$key" }
    }
}
