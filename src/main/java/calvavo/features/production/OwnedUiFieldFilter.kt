/*
 * Accepts only instance fields whose declared type is assignable to UIComponentAPI, so static
 * fields never pass.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.game.ui.GameAccess

private object OwnedUiFieldFilter : (GameAccess.FieldSlot) -> Boolean {
    override fun invoke(it: GameAccess.FieldSlot): Boolean =
        !it.isStatic && UIComponentAPI::class.java.isAssignableFrom(it.type)
}
