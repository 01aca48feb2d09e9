/*
 * Lists the two tones text can take: normal or muted.
 */
package calvavo.api.ui

enum class ItemTextTone { NORMAL, MUTED }
