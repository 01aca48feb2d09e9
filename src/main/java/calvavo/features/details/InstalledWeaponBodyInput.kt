/*
 * Watches the action button in an installed-weapon detail body and turns a press into an install
 * request. A press arrives either through buttonPressed or as a checked button seen in advance;
 * both set the shared requested flag, and advance consumes it. Once the flag is consumed and the
 * panel still qualifies, the request is sent for the slot and the inspector is dismissed.
 * Cancellation clears the flag and unchecks the button, then drops the shared button and panel
 * references.
 */
package calvavo.features.details

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.features.details.HullDetailInspector.Plugin
import calvavo.features.targettest.TargetTestRefit
import calvavo.ui.input.CancellableUiInput

/** Turns a press of the action button into an installed-weapon request for the slot, then dismisses the inspector. */
internal class InstalledWeaponBodyInput(
    private val candidate: Ref.ObjectRef<CustomPanelAPI?>,
    private val plugin: Plugin,
    private val weaponId: String?,
    private val requested: Ref.BooleanRef,
    private val button: Ref.ObjectRef<ButtonAPI?>,
    private val action: String,
    private val slotId: String?,
) : BaseCustomUIPanelPlugin(), CancellableUiInput {
    /**
     * Once true, available() stays false permanently.
     */
    private var cancelled = false

    /**
     * Also requires the panel to still qualify for weaponId; a null weaponId throws when a panel
     * is present.
     */
    private fun available(): Boolean =
        !cancelled && candidate.element?.let { plugin.contentQualified(it, weaponId!!) } == true

    private fun discard() {
        requested.element = false
        button.element?.let {
            if (it.isChecked) {
                it.isChecked = false
            }
        }
    }

    override fun cancelInput() {
        if (cancelled) {
            return
        }
        cancelled = true
        // The finally block clears the shared references even if discard throws.
        try {
            discard()
        } finally {
            button.element = null
            candidate.element = null
        }
    }

    override fun buttonPressed(buttonId: Any?) {
        if (!available()) {
            discard()
            return
        }
        if (buttonId == action && button.element?.isEnabled == true) {
            requested.element = true
        }
    }

    override fun advance(amount: Float) {
        if (!available()) {
            discard()
            return
        }
        button.element?.let {
            if (it.isChecked && it.isEnabled) {
                requested.element = true
            }
            // Unchecked every frame so a single press is counted only once.
            it.isChecked = false
        }
        if (requested.element) {
            requested.element = false
            if (available()) {
                TargetTestRefit.requestInstalled(plugin.tab, slotId!!, weaponId!!)
                plugin.dismiss()
            }
        }
    }
}
