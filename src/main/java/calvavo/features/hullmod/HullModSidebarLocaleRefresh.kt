/*
 * Refreshes the hull-mod sidebar when it is invoked, taking one of two paths. If the language
 * captured when the sidebar was built (contentLocale) no longer matches I18n.locale, it rebuilds
 * the whole sidebar through replace. Otherwise it refreshes the highlights in place, re-commits
 * both search controls, and applies the current colour style to the type heading. After each step
 * that touches the UI it calls surface.canInteract() inside check, so a surface retired partway
 * through the refresh throws instead of carrying on.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref.ObjectRef
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeState
import calvavo.api.ui.UiUpdateStatus
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.localization.I18n
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.UiColorStyle

/**
 * All arguments are held as references, so headingAttempt, committedHeadingStyle and
 * numberedGroups are read fresh on each call. headingAttempt holds the last style tried on the
 * heading, and committedHeadingStyle holds the style the tree has committed.
 */
internal class HullModSidebarLocaleRefresh(
    private val contentLocale: String,
    private val surface: HullModSidebarBuilder.Surface,
    private val state: HullModState,
    private val thisRunCatching: HullModSidebarBuilder,
    private val dialog: UIPanelAPI,
    private val vanillaSidebar: UIPanelAPI,
    private val tags: UIPanelAPI,
    private val table: UIPanelAPI,
    private val width: Float,
    private val height: Float,
    private val leftInset: Float,
    private val topInset: Float,
    private val buttonMetrics: ResponsiveMetrics,
    private val candidates: List<HullModSpecAPI>,
    private val workspace: UIPanelAPI,
    private val filter: (Boolean) -> Unit,
    private val hSearch: SearchControl,
    private val sourceSearch: SearchControl,
    private val headingContent: Map<String, UiExternalContent>,
    private val headingAttempt: ObjectRef<UiColorStyle>,
    private val committedHeadingStyle: ObjectRef<UiColorStyle>,
    private val page: HullModSidebarPageView.Prepared,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: ObjectRef<NumberedGroupControl.Handle?>
) : () -> Unit {
    override fun invoke() {
        // A locale mismatch returns early, so highlight and heading work is skipped on that call.
        if (contentLocale != I18n.locale) {
            // Input is paused and both search fields lose focus before replace swaps the panels,
            // so typing cannot reach a field while it is being replaced.
            surface.pauseInput()
            state.input.searchFocused = false
            state.sourceBrowse.editor.searchFocused = false
            // A false result from replace becomes an IllegalStateException, so filter(true) runs
            // only after a successful rebuild.
            check(thisRunCatching.replace(
                dialog, vanillaSidebar, tags, table, width, height, leftInset,
                topInset, buttonMetrics, state, candidates, workspace, filter
            )) { "hullmod_language_replacement_failed" }
            filter(true)
            return
        }
        refreshHighlights(visualGroups, numberedGroups)
        check(surface.canInteract()) { "hullmod_presentation_retired" }
        // Each search control is prepared at its panel's current width and height, so its size
        // stays the same. use closes the prepared presentation even if commit throws.
        listOf(hSearch, sourceSearch).forEach { search ->
            search.preparePresentation(
                search.panel.position.width,
                search.panel.position.height
            ).use { it.commit() }
            check(surface.canInteract()) { "hullmod_presentation_retired" }
        }
        // This block runs only when heading content exists and the setting differs from the last
        // attempt. The attempt is recorded before updating, so a rejected style is not retried.
        // For example, with attempt DARK, setting LIGHT and committed LIGHT, the attempt becomes
        // LIGHT and the status is UNCHANGED without touching the tree.
        if (headingContent.isNotEmpty() && headingAttempt.element != RefitSettings.colorStyle) {
            headingAttempt.element = RefitSettings.colorStyle
            val status = if (committedHeadingStyle.element == headingAttempt.element) {
                UiUpdateStatus.UNCHANGED
            } else {
                page.tree.updateContents(setOf("typeHeading"))
            }
            // A rejected heading on a live tree is only logged; any other non-success status is fatal.
            if (status == UiUpdateStatus.FAILED && page.tree.state() == UiTreeState.ACTIVE) {
                RFDebugLog.diagnostic(
                    "hullmod_sidebar", "hullmod", RFDebugLog.lifecycle(dialog, "hullmod"),
                    "typeHeading", "presentation", "failure", "heading_candidate_rejected",
                    mapOf("committedRevision" to page.tree.revision())
                )
            } else {
                // A FAILED status on a tree that is not ACTIVE also ends up here and fails, with
                // the status added to the message.
                check(status in listOf(UiUpdateStatus.APPLIED, UiUpdateStatus.UNCHANGED)) {
                    "hullmod_heading_update_failed:$status"
                }
            }
            check(surface.canInteract()) { "hullmod_presentation_retired" }
        }
    }
}
