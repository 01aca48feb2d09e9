/*
 * Label supplier that returns the localized design-source caption for DESIGN and the mod-source
 * caption for every other view.
 */
package calvavo.ui.controls

import calvavo.localization.I18n
import calvavo.sources.HullModSourceView

internal class ViewTextLabel(private val view: HullModSourceView) : () -> String {
    override fun invoke(): String =
        I18n.text(if (view == HullModSourceView.DESIGN) "hullmods.designSource" else "hullmods.modSource")
}
