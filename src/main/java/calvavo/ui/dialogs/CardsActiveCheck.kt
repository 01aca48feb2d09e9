/*
 * Allows a card row to enable only once it is installed, while input is accepted, the browser is
 * open and its root is this panel.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation

internal class CardsActiveCheck(private val installed: Ref.BooleanRef, private val context: UiContentPreparation, private val browser: CatalogBrowser, private val next: CustomPanelAPI): () -> Boolean {
    override fun invoke() = installed.element && context.acceptsInput() && !browser.closed && browser.root === next
}
