/*
 * Extends the content lease with updates from an item snapshot, optionally with table and scroll
 * policy.
 */
package calvavo.api.ui

interface UiItemContentLease : UiContentLease {
    fun update(snapshot: ItemSnapshot): UiUpdateStatus

    fun update(
        snapshot: ItemSnapshot,
        table: ItemTable,
        scroll: ItemScrollPolicy,
    ): UiUpdateStatus
}
