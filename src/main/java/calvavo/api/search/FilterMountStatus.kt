/*
 * Lists the outcomes a filter mount can report.
 */
package calvavo.api.search

enum class FilterMountStatus { MOUNTED, INACTIVE, FAILED, CLOSED, HOST_UNAVAILABLE, BUDGET_UNAVAILABLE, CREATION_FAILED }
