/*
 * Holds separate sidebar and content budgets as one read-only pair.
 */
package calvavo.api.ui

class WorkspaceBudget(
    sidebar: UiBudget,
    content: UiBudget
) {
    val sidebar: UiBudget = sidebar

    val content: UiBudget = content
}
