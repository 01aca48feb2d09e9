/*
 * Mounts item, query, choice and filter views onto a preparation's surface and returns leases that
 * drive them. Each factory first requires the preparation to still be preparing. It then wraps the
 * caller's owner in a guard, mounts the view with that guard and registers the view for deferred
 * cleanup. If the preparation carries saved state of the matching type, that state is restored.
 * The lease then forwards deactivate, reactivate, enable and save calls to the mounted view or
 * filter session.
 */
package calvavo.api.ui

import calvavo.api.diagnostics.DiagnosticContext
import calvavo.api.dialogs.DialogHost
import calvavo.api.search.FilterAreas
import calvavo.api.search.FilterMountStatus
import calvavo.api.search.FilterPageOwner
import calvavo.api.search.FilterRequest
import calvavo.api.search.FilterSavedState
import calvavo.api.search.FilterSnapshot
import calvavo.ui.controls.MountedChoiceControl
import calvavo.ui.controls.MountedFilterRegion
import calvavo.ui.controls.MountedItemView
import calvavo.ui.controls.MountedQueryView

/**
 * Factories that mount views into a [UiContentPreparation] and wrap them in a [UiContentLease].
 * Closing a lease does nothing; the mounted views are released through the preparation's deferred cleanup.
 */
public object UiManagedContents {
    /**
     * Scroll is restored only under KEEP_ANCHOR, and only when the saved ItemScrollState has the
     * same datasetId as the new snapshot. For example, state saved for dataset "a" is ignored when
     * mounting dataset "b", and the view starts unrestored.
     */
    @JvmStatic
    @JvmOverloads
    public fun items(
        context: UiContentPreparation,
        snapshot: ItemSnapshot,
        owner: ItemViewOwner,
        secondary: SecondaryActivation = SecondaryActivation.NONE,
        singleColumn: Boolean = false,
        diagnostics: DiagnosticContext? = null,
        presentation: ItemPresentation? = null,
        table: ItemTable? = null,
        scroll: ItemScrollPolicy = ItemScrollPolicy.KEEP_ANCHOR,
    ): UiItemContentLease {
        context.requirePreparing()
        // The guard re-checks both activity flags and the combined input admission on every event.
        // Events that arrive while either side is inactive or admission is not ALLOWED are
        // dropped, not queued.
        val guardedOwner = object : ItemViewOwner {
            override fun isContentActive(): Boolean =
                context.isContentActive() && owner.isContentActive()
            override fun inputAdmission(): UiInputAdmission =
                UiInputAdmission.combine(context.inputAdmission(), owner.inputAdmission())
            override fun action(value: ItemAction) {
                if (isContentActive() && inputAdmission() == UiInputAdmission.ALLOWED) owner.action(value)
            }
        }
        val view = try {
            MountedItemView.mount(
                context.surface, context.budget, snapshot, guardedOwner, secondary, singleColumn,
                context, diagnostics,
                contentActive = { context.isContentActive() && owner.isContentActive() },
                presentation = presentation,
                table = table,
            )
        } catch (failure: ItemViewMountException) {
            // The partial cleanup carried by the exception is registered before the rethrow, so
            // whatever was mounted before the failure is still released by the preparation.
            context.deferCleanup("failed-items", failure.cleanup); throw failure
        }
        // Registration happens before the restore step, so a restore failure below still leaves
        // the mounted view queued for cleanup.
        context.deferCleanup("managed-items", view)
        val restored = (context.restoredState as? ItemScrollState)?.takeIf {
            scroll == ItemScrollPolicy.KEEP_ANCHOR && it.datasetId == snapshot.datasetId
        }
        // Any status other than APPLIED aborts the preparation with an IllegalStateException
        // rather than showing a view at the wrong position.
        if (restored != null && view.restoreScroll(restored) != UiUpdateStatus.APPLIED) {
            throw IllegalStateException("ui_tree_items_restore_failed")
        }
        // saveState returns view.saveScroll, which a later preparation can hand back as
        // restoredState for the check above.
        return object : ManagedLease(context, view::deactivate, view::reactivate, view::saveScroll, { view.isEnabled = it }),
            UiItemContentLease {
            override fun update(snapshot: ItemSnapshot): UiUpdateStatus = view.update(snapshot)
            override fun update(snapshot: ItemSnapshot, table: ItemTable, scroll: ItemScrollPolicy): UiUpdateStatus =
                view.update(snapshot, table, scroll)
        }
    }

    @JvmStatic
    @JvmOverloads
    public fun query(
        context: UiContentPreparation,
        inputHeight: Float,
        owner: QueryViewOwner,
        initial: String = "",
        maximumResultsHeight: Float = context.budget.height,
        diagnostics: DiagnosticContext? = null,
    ): UiContentLease {
        // inputHeight must be finite, above zero and no taller than the budget. With a budget
        // height of 200, a value of 120 passes, while NaN, 0 or 250 throw
        // IllegalArgumentException.
        context.requirePreparing(); require(inputHeight.isFinite() && inputHeight > 0f && inputHeight <= context.budget.height)
        val guardedOwner = object : QueryViewOwner {
            override fun isContentActive(): Boolean =
                context.isContentActive() && owner.isContentActive()
            override fun inputAdmission(): UiInputAdmission =
                UiInputAdmission.combine(context.inputAdmission(), owner.inputAdmission())
            override fun queryChanged(value: QueryText) {
                if (isContentActive() && inputAdmission() == UiInputAdmission.ALLOWED) owner.queryChanged(value)
            }
            override fun submitted(value: QueryText) {
                if (isContentActive() && inputAdmission() == UiInputAdmission.ALLOWED) owner.submitted(value)
            }
            override fun activated(value: QueryActivation) {
                if (isContentActive() && inputAdmission() == UiInputAdmission.ALLOWED) owner.activated(value)
            }
        }
        // Saved QueryText overrides the initial text. Saved state of any other type is ignored,
        // and initial is used.
        val restoredQuery = (context.restoredState as? QueryText)?.text ?: initial
        val view = try {
            // The input field gets a strip at the budget's top-left corner, spanning the full
            // width and inputHeight tall. The full budget is passed separately for the results
            // area.
            MountedQueryView.mount(
                context.surface, UiBudget(0f, 0f, context.budget.width, inputHeight), context.budget, guardedOwner,
                restoredQuery, maximumResultsHeight, context, diagnostics,
                contentActive = { context.isContentActive() && owner.isContentActive() },
            )
        } catch (failure: QueryMountException) {
            context.deferCleanup("failed-query", failure.cleanup); throw failure
        }
        context.deferCleanup("managed-query", view)
        // The lease saves whatever view.text returns. That value is read back above only if it is
        // a QueryText.
        return lease(context, view::deactivate, view::reactivate, view::text, { view.isEnabled = it })
    }

    @JvmStatic
    public fun choices(
        context: UiContentPreparation,
        snapshot: ChoiceSnapshot,
        owner: ChoiceOwner,
    ): UiContentLease {
        context.requirePreparing()
        val guardedOwner = object : ChoiceOwner {
            override fun isContentActive(): Boolean =
                context.isContentActive() && owner.isContentActive()
            override fun inputAdmission(): UiInputAdmission =
                UiInputAdmission.combine(context.inputAdmission(), owner.inputAdmission())
            override fun selected(id: String, revision: Long) {
                if (isContentActive() && inputAdmission() == UiInputAdmission.ALLOWED) owner.selected(id, revision)
            }
        }
        val view = try {
            MountedChoiceControl.mount(
                context.surface, context.budget, snapshot, guardedOwner, context,
                { context.isContentActive() && owner.isContentActive() },
            )
        } catch (failure: ChoiceMountException) {
            context.deferCleanup("failed-choices", failure.cleanup); throw failure
        }
        context.deferCleanup("managed-choices", view)
        // No save function is given, so the lease's saveState returns null and choices never
        // restore anything.
        return lease(context, view::deactivate, view::reactivate, enabled = view::setEnabled)
    }

    @JvmStatic
    @JvmOverloads
    public fun filters(
        context: UiContentPreparation,
        request: FilterRequest,
        owner: FilterPageOwner,
        parentDialog: DialogHost? = null,
    ): UiContentLease {
        context.requirePreparing()
        // The session is created and registered for cleanup before it is restored or mounted, so
        // any later throw still releases it.
        val session = FilterAreas.create(request)
        context.deferCleanup("managed-filter-session", session)
        (context.restoredState as? FilterSavedState)?.let(session::restoreState)
        val guardedOwner = object : FilterPageOwner {
            override fun isContentActive(): Boolean =
                context.isContentActive() && owner.isContentActive()
            override fun inputAdmission(): UiInputAdmission =
                UiInputAdmission.combine(context.inputAdmission(), owner.inputAdmission())
            override fun resultsChanged(result: FilterSnapshot) {
                if (isContentActive() && inputAdmission() == UiInputAdmission.ALLOWED) owner.resultsChanged(result)
            }
        }
        // The surface is passed twice, in two separate parameter positions.
        val result = MountedFilterRegion.mount(
            session, context.surface, context.surface, context.budget, guardedOwner,
            parentDialog, context, { context.isContentActive() && owner.isContentActive() },
        )
        // Failure is reported through the returned status rather than an exception carrying
        // cleanup. Any status other than MOUNTED throws IllegalStateException with that status in
        // the message, and only the already registered session is queued for release.
        check(result.status == FilterMountStatus.MOUNTED) {
            "ui_tree_filters_prepare_failed:${result.status}"
        }
        val mount = checkNotNull(result.control)
        // Saved state comes from the session, not the mounted control. It is what the
        // FilterSavedState check above reads back on a later preparation.
        return lease(context, mount::deactivate, mount::reactivate, session::saveState, mount::setEnabled)
    }

    /**
     * Shared builder for the query, choice and filter leases; save defaults to returning null.
     */
    private fun lease(
        context: UiContentPreparation,
        deactivate: () -> Unit,
        reactivate: () -> Unit,
        save: () -> Any? = { null },
        enabled: (Boolean) -> Unit,
    ): UiContentLease =
        ManagedLease(context, deactivate, reactivate, save, enabled)

    /**
     * The class is open so that items can add update methods on top of the shared forwarding.
     * activate and close do nothing, and the other calls go straight to the captured functions.
     */
    private open class ManagedLease(
        context: UiContentPreparation,
        private val stop: () -> Unit,
        private val resume: () -> Unit,
        private val save: () -> Any?,
        private val enabled: (Boolean) -> Unit,
    ) : UiContentLease {
        // contentHeight is the budget height, read once when the lease is constructed, not a
        // measured view height.
        override val contentHeight = context.budget.height
        override fun activate() = Unit
        override fun setEnabled(value: Boolean): Unit = enabled(value)
        override fun deactivate() = stop()
        override fun reactivate() = resume()
        override fun close() = Unit
        override fun saveState(): Any? = save()
    }
}
