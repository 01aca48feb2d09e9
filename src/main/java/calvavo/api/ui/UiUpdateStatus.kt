/*
 * Lists the outcome codes that an update attempt can report.
 */
package calvavo.api.ui

enum class UiUpdateStatus {
    APPLIED,
    UNCHANGED,
    STALE,
    CLOSED,
    WRONG_THREAD,
    FAILED,
    BUDGET_UNAVAILABLE,
    REPLACEMENT_REQUIRED
}
