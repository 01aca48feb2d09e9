/*
 * Accepts only instance fields whose declared type is UIComponentAPI or a subtype of it, so static
 * fields are always rejected.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.game.ui.GameAccess

private object DiscoverableFieldFilter : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(it: GameAccess.FieldSlot) = !it.isStatic && UIComponentAPI::class.java.isAssignableFrom(it.type)
}
