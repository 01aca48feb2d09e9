/*
 * Source modes; FilterRequest defaults to INHERIT.
 */
package calvavo.api.search

public enum class FilterSourceMode { INHERIT, EXCLUSIVE, COMBINED }
