/*
 * Separates hidden-but-space-reserving from fully collapsed visibility.
 */
package calvavo.api.ui

enum class UiVisibility { VISIBLE, HIDDEN_KEEP_SPACE, COLLAPSED }
