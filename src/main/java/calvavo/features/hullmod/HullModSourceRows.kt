/*
 * Builds a list of hull-mod source rows inside a tree control's scroll element and returns a
 * handle to it. `mount` measures the layout, inserts a native custom host panel, binds one
 * external content per row index and publishes the prepared tree. `mountLuna` supplies the per-row
 * factory, building a `LunaElement` row with an optional highlight and input bindings. Every
 * cleanup goes through a `UiResourceScope` handed to `retain`. Once that scope closes or
 * `qualified()` turns false, any further registration is released at once and the call throws.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import lunalib.lunaUI.elements.LunaElement
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.SourceBrowserPresentation
import calvavo.ui.controls.SourceTreeControl
import calvavo.ui.controls.SourceTreeRow
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.layout.SourceRowsLayout
import calvavo.ui.style.LunaTreeStyle

internal object HullModSourceRows {
    /**
     * One row's data: the tooltip defaults to the text, and a row with no `select`, `secondary` or
     * `expand` callback gets no input binding.
     */
    data class Row(
        val text: String,
        val tooltip: String = text,
        val prefix: String = "",
        val highlight: (() -> LunaTreeStyle.Highlight)? = null,
        val select: (() -> Unit)? = null,
        val secondary: (() -> Unit)? = null,
        val expand: (() -> Unit)? = null,
    )

    fun mountLuna(
        tree: SourceTreeControl,
        width: Float,
        rows: List<Row>,
        rowHeight: Float,
        gap: Float,
        qualified: () -> Boolean,
        retain: (UiResourceScope) -> Unit,
        visuals: SelectionVisualGroup<LunaTreeStyle.Highlight>,
        submit: (() -> Unit) -> Unit,
        created: (LunaElement) -> Unit = {},
        canInteract: () -> Boolean = { true },
    ): UiTreeHandle? = mount(tree, width, rows.size, rowHeight, gap, qualified, retain) { index, context ->
        val model = rows[index]
        // The holder takes the width and height that the layout gave this row, and cancelling its
        // inputs is deferred to the row's own cleanup.
        val holder = context.surface.createUIElement(context.budget.width, context.budget.height, false)
        context.deferCleanup(
            "holder-input",
            AutoCloseable { NativePanelTree.cancelInputs(holder) },
        )
        val row = SourceTreeRow.create(holder, context.budget.width, context.budget.height, model.text, model.tooltip)
        created(row)
        // The binding returned for highlight membership is closed with the row's context, so the
        // row leaves the visual group when its content is cleaned up.
        model.highlight?.let { highlight ->
            context.deferCleanup(
                "visual-membership",
                SourceBrowserPresentation.bind(
                    row = row,
                    group = visuals,
                    highlight = highlight,
                ),
            )
        }
        // A row with no callbacks stays display-only and never reaches `bindInput`.
        if (
            model.select != null ||
            model.secondary != null ||
            model.expand != null
        ) {
            val prefix = model.prefix
            val select = model.select
            val secondary = model.secondary
            val expand = model.expand
            // `expand` goes to the checkbox slot and `secondary` to the tooltip-opening slot, and
            // the allocated height is `rowHeight` rather than the row's budget height.
            SourceTreeRow.bindInput(
                row = row,
                rowHeight = rowHeight,
                prefix = prefix,
                submit = { action ->
                    if (context.acceptsInput() && canInteract()) {
                        // The gate is repeated inside, because the action runs only when `submit`
                        // invokes it, and the context or interaction state may have changed by
                        // then.
                        submit {
                            if (context.acceptsInput() && canInteract()) {
                                action()
                            }
                        }
                    }
                },
                select = select,
                expand = expand,
                secondary = secondary,
                clickSound = true,
                canInteract = { context.acceptsInput() && canInteract() },
            )
        }
        // The holder is attached at the top-left only after highlight and input are bound.
        context.surface.addUIElement(holder).inTL(0f, 0f)
    }

    /**
     * Returns null, having created nothing, when `measure` yields no result; after that, any
     * retirement or mount failure throws once the scope has been closed.
     */
    fun mount(
        tree: SourceTreeControl,
        width: Float,
        count: Int,
        rowHeight: Float,
        gap: Float,
        qualified: () -> Boolean,
        retain: (UiResourceScope) -> Unit,
        create: (Int, UiContentPreparation) -> Unit,
    ): UiTreeHandle? {
        val result = SourceRowsLayout.measure(
            prefix = "hullmod.source",
            width = width,
            count = count,
            rowHeight = rowHeight,
            gap = gap,
        ) ?: return null

        // The owner must still qualify before any resource is allocated.
        check(qualified()) { "hullmod_rows_owner_retired" }
        val scope = UiResourceScope()
        var available = true

        // Registers a release in the live scope, or in a separately retained scope once the rows have retired.
        fun own(key: String, release: () -> Unit) {
            val owner = if (available && !scope.isClosed) scope else UiResourceScope()
            owner.own(key) { release() }
            if (owner !== scope) retain(owner)
            // Registration succeeds only while `available` and `qualified()` hold. Otherwise the
            // new owner is closed at once, running `release`, and an exception is thrown.
            if (available && qualified()) return
            owner.close()
            throw IllegalStateException("hullmod_rows_returned_after_retirement")
        }

        // Closing the scope runs this entry and sets `available` to false, so later `own` calls go
        // to separate scopes.
        scope.own("qualification", { available = false }, {})
        // The scope is retained before any allocation, so the caller can close everything that
        // follows.
        retain(scope)
        try {
            val host = Global.getSettings().createCustom(width, result.budget.height, null)
            own("host-input") { NativePanelTree.cancelInputs(host) }
            // `inserting` lets the host-mount release detect that it ran during
            // `addMeasuredCustom`: the unmount still happens, then the check throws.
            var inserting = false
            own("host-mount") {
                NativePanelTree.unmount(tree.scroll.element, host)
                check(!inserting) { "hullmod_rows_insert_pending" }
            }
            inserting = true
            try {
                NativeControls.addMeasuredCustom(tree.scroll.element, host)
            } finally {
                inserting = false
            }
            // Detects retirement that happened while the host was being inserted.
            check(available && qualified()) { "hullmod_rows_inserted_after_retirement" }
            // The keys run `hullmod.source.row.0` to `row.(count-1)`. Each lease reports its
            // budget height and has no-op lifecycle methods.
            val contents = (0 until count).associate { index ->
                "hullmod.source.row.$index" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        context.deferCleanup(
                            "input",
                            AutoCloseable { NativePanelTree.cancelInputs(context.surface) },
                        )
                        create(index, context)
                        return object : UiContentLease {
                            override val contentHeight = context.budget.height

                            override fun deactivate() = Unit

                            override fun reactivate() = Unit

                            override fun close() = Unit
                        }
                    }
                }
            }
            val owner = object : UiTreeOwner {
                override fun isContentActive(): Boolean = available && qualified()

                override fun action(value: UiTreeAction) {
                    // The rows have no business actions, so any action dispatched here is
                    // rejected.
                    throw IllegalStateException("hullmod_rows_have_no_business_actions")
                }
            }
            val prepared = try {
                UiTreeHandle(
                    MountedUiTree.prepareGeometry(
                        host,
                        result.budget,
                        result,
                        owner,
                        UiTreeDriveMode.NATIVE,
                        UiTreeBindings(contents),
                        null,
                    ),
                )
            } catch (failed: UiTreeMountException) {
                // The failure's cleanup is registered before the rethrow, so the outer catch
                // closes it together with the scope.
                own("tree", failed.cleanup::close)
                throw failed
            }
            own("tree", prepared::close)
            // If publishing is refused, the check throws and the outer catch closes the scope,
            // including the tree registered above.
            check(prepared.publishPrepared()) { "hullmod_rows_publish_refused" }
            return prepared
        } catch (throwable: Throwable) {
            try {
                scope.close()
            } catch (cleanup: Throwable) {
                // Cleanup errors are attached to the original failure; the identity check avoids
                // suppressing an exception into itself, which `addSuppressed` rejects.
                if (cleanup !== throwable) throwable.addSuppressed(cleanup)
            }
            throw throwable
        }
    }
}
