/*
 * Reports how a filter mount attempt ended.
 */
package calvavo.api.search

/**
 * The control may be null.
 */
class FilterMountResult internal constructor(
    val status: FilterMountStatus,
    val control: FilterMount?,
)
