/*
 * Builds String-typed dialog content on the panel surface it is given.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.dialogs.DialogContent

interface UiContentFactory {
    fun create(surface: CustomPanelAPI): DialogContent<String>
}
