/*
 * Source policies; FilterRequest defaults to DEFAULT.
 */
package calvavo.api.search

public enum class FilterSourcePolicy { DEFAULT, ORDER_SHIP }
