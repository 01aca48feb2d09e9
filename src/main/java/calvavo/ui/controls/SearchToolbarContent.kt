/*
 * Groups the search input and clear row into one fixed-height content lease by delegation.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease

internal class SearchToolbarContent(
    val input: SearchControl,
    private val clear: FilterRow,
    height: Float) : UiContentLease by UiContentLease.group(height, listOf(input, clear))
