/*
 * Mounts the production order's fixed filter view into a page port and wires its selection, submit
 * and filter callbacks to the shared extra-filter state and the source-tag snapshot. Each
 * invocation builds a Commands bundle. Its lambdas send extra groups through
 * ProductionOrderExtraFilters and ProductionOrderFilters, and send other groups through source
 * tags or commitTag. The mount reports its tree through retain, which registers the tree with the
 * port and also stores it locally. After mount returns, that stored handle is passed to
 * ownContent, so retain must have been called by then.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeHandle
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions

/**
 * Every constructor argument is shared state or a UI handle that the command lambdas close over,
 * so each one stays in use for as long as the mounted view keeps those lambdas.
 */
internal class FixedViewMountHandler(
    private val extraState: ProductionOrderExtraFilters.State,
    private val pendingLayout: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
    private val layout: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>,
    private val visualSources: Ref.ObjectRef<ProductionOrderSourceTags.Snapshot>,
    private val actions: DeferredUiActions,
    private val browser: UIPanelAPI,
    private val panel: CustomPanelAPI,
    private val surface: ProductionOrderSidebarHost,
    private val table: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val place: LayoutRect,
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    private val page: ProductionOrderPageView.Prepared
) : (ProductionOrderPageView.Port) -> Unit {
    override fun invoke(context: ProductionOrderPageView.Port) {
        // Starts out null and is filled in only by the retain callback below.
        val fixedTree = Ref.ObjectRef<UiTreeHandle?>()
        ProductionOrderFixedView.mount(
            panel = context.surface,
            layout = ProductionOrderUI.attachContentLayout(pendingLayout, layout),
            state = extraState,
            commands = ProductionOrderFixedView.Commands(
                bindSelection = { key, element, enabled ->
                    ProductionOrderUI.attachBindSelection(
                        visualGroups, extraState, key, element, enabled
                    )
                },
                selected = { group, entry ->
                    if (ProductionOrderExtraFilters.isExtra(group.id)) {
                        // Extra groups read their selection from the shared extra-filter state,
                        // looked up by entry id.
                        ProductionOrderExtraFilters.selected(extraState, group, entry.id)
                    } else {
                        // Other groups read from the current source-tag snapshot, which must
                        // already be set when this runs or the non-null assertion throws.
                        ProductionOrderSourceTags.fixedSelected(
                            visualSources.element.selected, group, entry
                        )
                    }
                },
                submit = { done -> ProductionOrderUI.attachSubmit(
                    actions, browser, panel, surface, table, tags, done) },
                choose = { group, entry ->
                    val groupId = group.id
                    val entryId = entry.id
                    if (ProductionOrderExtraFilters.enabled(groupId, extraState)) {
                        // This point is reached only for groups that are enabled under the current
                        // extra state. Committed filters on disabled groups are ignored silently.
                        if (ProductionOrderExtraFilters.isExtra(groupId)) {
                            // selectExtra receives a preparation callback for this group. A null
                            // result is treated like success and falls through to applying the
                            // extra filter.
                            val result = ProductionOrderFilters.selectExtra(
                                extraState, group, entryId
                            ) { ProductionOrderFilters.prepareExtra(browser, tags, groupId) }
                            // Only an explicit failure takes this path. The rollback flag is
                            // logged but not otherwise acted on here.
                            if (result != null && !result.success) {
                                // Preparation failed: log it and rebuild the view from scratch.
                                RFDebugLog.diagnostic(
                                    "production_order_ui", "production",
                                    RFDebugLog.lifecycle(browser, "production-ui"),
                                    "sidebar", "extra_filter", "failure", result.reason,
                                    mapOf("group" to groupId,
                                        "rollback" to result.rollback)
                                )
                                // On failure the extra filter is not applied. Instead the whole UI
                                // is rebuilt with the same browser, table, tags and place.
                                ProductionOrderUI.rebuild(browser, table, tags, place)
                            } else {
                                // On success, or when no result came back, the extra filter is
                                // applied under this group's id.
                                ProductionOrderUI.attachApplyExtraFilter(
                                    browser, table, extraState, tags, place, groupId
                                )
                            }
                        } else {
                            // Non-extra groups commit the chosen entry as a tag, with fixed_filter
                            // passed as the last argument.
                            ProductionOrderUI.commitTag(
                                browser, panel, table, tags, place,
                                groupId, entryId, "fixed_filter", false
                            )
                        }
                    }
                },
                rangeChanged = { lower, upper ->
                    extraState.weapon.lowerRange = lower
                    extraState.weapon.upperRange = upper
                    ProductionOrderUI.attachApplyExtraFilter(
                        browser, table, extraState, tags, place, "extra:range"
                    )
                }
            ),
            canInteract = { !owner.retiring && context.isContentActive },
            retain = { handle ->
                context.retain("fixed-tree", handle)
                fixedTree.element = handle
            },
            commandAdmission = { page.tree.inputAdmission() }
        )
        // This runs after mount returns. checkNotNull throws if retain never fired, so the port
        // only takes ownership of a tree that was actually reported.
        context.ownContent("fixed-content", checkNotNull(fixedTree.element))
    }
}
