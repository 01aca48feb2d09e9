/*
 * An input action paired with the key that triggered it, or null when no key is involved.
 */
package calvavo.ui.controls

import calvavo.ui.input.InputActionId
import calvavo.ui.input.KeyInput

data class SearchKeyCommand(val action: InputActionId, val key: KeyInput? = null)
