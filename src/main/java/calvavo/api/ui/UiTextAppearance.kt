/*
 * Enum of two text appearances, PARAGRAPH and SECTION_HEADING.
 */
package calvavo.api.ui

enum class UiTextAppearance {
    PARAGRAPH,
    SECTION_HEADING
}
