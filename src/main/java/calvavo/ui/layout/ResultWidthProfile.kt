/*
 * Two width profile options, DEFAULT and ALTSTYLE, with no behaviour attached.
 */
package calvavo.ui.layout

enum class ResultWidthProfile {
    DEFAULT,
    ALTSTYLE
}
