/*
 * Lets code that expects a plain function take the modal guard for a UI control and get back its
 * undo.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.NativeModalGuard

// Forwards to NativeModalGuard.acquire and returns its release callback.
internal class GuardAcquireAdapter(private val guard: NativeModalGuard) : (UIComponentAPI?) -> (() -> Unit)? {
    override fun invoke(control: UIComponentAPI?): (() -> Unit)? = guard.acquire(control)
}
