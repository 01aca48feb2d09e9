/*
 * Opens modal dialogs over a caller's surface and forwards all frame work to DialogHostCore. The
 * core gets two callbacks. One acquires the native modal guard for the surface, and the other
 * tests whether the surface can be borrowed right now. The surface is held only weakly. Once it is
 * collected, acquireHost returns null and surfaceUsable returns false.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference
import calvavo.game.ui.NativeModalGuard
import calvavo.ui.dialogs.DialogHostCore

/** Owner-managed modal host bound to the caller's visible surface. */
class DialogHost(surface: UIComponentAPI, ownerModId: String) {
    private val surfaceRef = WeakReference(surface)
    /**
     * The surface counts as usable only if it has positive width and height, has opacity above
     * zero and is mounted.
     */
    private val core = DialogHostCore(
        owner = ownerModId,
        acquire = { surfaceRef.get()?.let(NativeModalGuard::acquire) },
        // 親が実際に使える時だけ caller surface を借りる。
        hostValid = {
            surfaceRef.get()?.let { component ->
                component.position.width > 0f &&
                    component.position.height > 0f &&
                    component.opacity > 0f &&
                    NativeModalGuard.isMounted(component)
            } == true
        }
    )

    fun <T> open(
        purpose: String,
        factory: DialogFactory<T>,
        listener: DialogListener<T>
    ): DialogOpenResult = core.open(purpose, factory, listener)

    /**
     * Opens a dialog as a child of the current one. cancelChild ends it.
     */
    fun <T> openChild(
        purpose: String,
        factory: DialogFactory<T>,
        listener: DialogListener<T>
    ): DialogOpenResult = core.openChild(purpose, factory, listener)

    fun advance(amount: Float) = core.advance(amount)

    fun render() = core.render()

    fun processInput(events: List<InputEventAPI>) = core.processInput(events)

    fun allowsBackgroundInput(): Boolean = core.allowsBackgroundInput()

    fun cancelChild() = core.cancelChild()

    fun close() = core.close()

    fun isClosed(): Boolean = core.isClosed
}
