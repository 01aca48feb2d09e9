/*
 * View sets; FilterRequest defaults to MOD_AND_DESIGN.
 */
package calvavo.api.search

public enum class FilterSourceViews { MOD_AND_DESIGN, MOD_ONLY }
