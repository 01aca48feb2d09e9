/*
 * Source views; FilterRequest's initial view defaults to DEFAULT.
 */
package calvavo.api.search

public enum class FilterSourceView { DEFAULT, MOD, DESIGN }
