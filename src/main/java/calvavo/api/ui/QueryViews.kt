/*
 * Public entry point for mounting query views and checking which features this API provides.
 * Callers can read apiVersion, which is fixed at 2, and test capability strings before relying on
 * a feature. The mount method only passes its arguments on to MountedQueryView.mount and returns
 * the handle it produces.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.diagnostics.DiagnosticContext
import calvavo.ui.controls.MountedQueryView

object QueryViews {
    @JvmStatic
    val apiVersion: Int
        get() = 2

    /**
     * Matches the whole string exactly and is case-sensitive, so "Native-Table" returns false. The
     * set is rebuilt on each call.
     */
    @JvmStatic
    fun supports(capability: String) = capability in setOf(
        "external-text-replacement",
        "table-row-tooltip-content",
        "host-admission",
        "button-submit",
        "external-submit-control",
        "mouse-candidates",
        "query-revisions",
        "anchored-viewport",
        "text-rows",
        "activation-completion",
        "availability",
        "native-table",
        "table-row-background",
        "table-appearance",
    )

    /**
     * JvmOverloads lets Java callers omit trailing defaults. maximumResultsHeight defaults to the
     * visible budget's height.
     */
    @JvmOverloads
    @JvmStatic
    fun mount(
        host: UIPanelAPI,
        inputBudget: UiBudget,
        visibleBudget: UiBudget,
        owner: QueryViewOwner,
        initial: String = "",
        maximumResultsHeight: Float = visibleBudget.height,
        diagnostics: DiagnosticContext? = null,
        showSubmitButton: Boolean = true,
    ): QueryViewHandle {
        return MountedQueryView.mount(
            host = host,
            input = inputBudget,
            visible = visibleBudget,
            owner = owner,
            initial = initial,
            maximumHeight = maximumResultsHeight,
            diagnostics = diagnostics,
            showSubmitButton = showSubmitButton,
        )
    }
}
