/*
 * Names the two filter arrangements: standard, or an alternative single column.
 */
package calvavo.ui.layout

enum class FilterComposition { STANDARD, ALT_SINGLE_COLUMN }
