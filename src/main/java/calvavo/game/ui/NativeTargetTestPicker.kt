/*
 * Captures a weapon slot from an open picker dialog and later fires the display's action again for
 * it, using methods looked up by name through GameAccess. capture checks that the dialog's slot
 * button maps to an editable slot whose listener is the binding's display. It also confirms that
 * the action and dismiss methods resolve before returning a Slot. reopen repeats the ownership
 * check before firing the action, and cancel dismisses the dialog.
 */
package calvavo.game.ui

import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference

/** Live picker access: resolves the picker's slot button and re-chooses the captured origin slot. */
object NativeTargetTestPicker {
    /**
     * Keeps only a weak reference to the button, so it does not keep the button alive, and reopen
     * fails once the button is collected.
     */
    class Slot(
        val id: String,
        private val button: WeakReference<ButtonAPI>,
    ) {
        /**
         * True only when the button is still held, the display maps it to a slot with the captured
         * id, and its listener is that same display instance.
         */
        fun belongsTo(binding: NativeRefitSimulator.Binding): Boolean {
            val current = button.get() ?: return false
            val touched = resolveSlot(binding.display, current)
            return touched?.id == id && get(current, "getListener") === binding.display
        }

        fun reopen(binding: NativeRefitSimulator.Binding) {
            val current = button.get()
                ?: throw IllegalStateException("picker_slot_button_released")
            check(current.isEnabled && belongsTo(binding)) {
                "picker_slot_context_changed"
            }
            // Passes null first and the button second to the single actionPerformed overload
            // taking two Object parameters.
            action(binding.display).invoke(binding.display, null, current)
        }
    }

    /**
     * Returns null unless exactly one zero-argument method has this name.
     */
    private fun get(target: Any, name: String): Any? =
        GameAccess.getMethodsMatching(target, name, 0).singleOrNull()?.invoke(target)

    private fun action(target: Any): GameAccess.MethodSlot =
        GameAccess.getMethodsMatching(target, "actionPerformed", 2)
            .singleOrNull {
                it.types == listOf<Class<*>>(Any::class.java, Any::class.java)
            }
            ?: throw IllegalStateException("picker_slot_action_unresolved")

    private fun resolveSlot(display: Any, button: ButtonAPI): WeaponSlotAPI? =
        GameAccess.getMethodsMatching(display, "new", 1)
            .singleOrNull { it.types == listOf<Class<*>>(Any::class.java) }
            ?.invoke(display, button) as? WeaponSlotAPI

    fun slotButton(dialog: UIPanelAPI): ButtonAPI? = get(dialog, "getSlotButton") as? ButtonAPI

    fun capture(dialog: UIPanelAPI, binding: NativeRefitSimulator.Binding): Slot {
        val button = slotButton(dialog)
            ?: throw IllegalStateException("picker_slot_button_unresolved")
        val slot = resolveSlot(binding.display, button)
            ?: throw IllegalStateException("picker_slot_unresolved")
        check(!slot.isBuiltIn && !slot.isDecorative && !slot.isStationModule) {
            "picker_slot_not_editable"
        }
        check(get(button, "getListener") === binding.display) {
            "picker_slot_owner_changed"
        }
        // The result is discarded, so a missing action or dismiss method throws at capture rather
        // than later.
        action(binding.display)
        cancelCapability(dialog)
        return Slot(slot.id, WeakReference(button))
    }

    /**
     * Chooses the single one-argument dismiss method whose parameter is a primitive int.
     */
    private fun cancelCapability(dialog: Any): GameAccess.MethodSlot =
        GameAccess.getMethodsMatching(dialog, "dismiss", 1)
            .singleOrNull { it.types == listOf<Class<*>>(Int::class.javaPrimitiveType!!) }
            ?: throw IllegalStateException("picker_cancel_unresolved")

    fun cancel(dialog: UIPanelAPI) {
        cancelCapability(dialog).invoke(dialog, 1)
    }
}
