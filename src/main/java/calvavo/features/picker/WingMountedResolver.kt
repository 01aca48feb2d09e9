/*
 * Resolves which fighter wing the picker dialog is replacing and which ship carries it, timing
 * each stage under the wing category. The spec is read from the dialog first, the carrier is
 * matched against it, and one installed-wing lookup fills either gap. A final bay check drops a
 * spec not fitted at the dialog's bay and logs why no mounted card is shown.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess

internal class WingMountedResolver(
    private val frame: NativePicker.Frame,
    private val contextCarrier: ShipAPI?
) : () -> Pair<FighterWingSpecAPI?, ShipAPI?> {
    override fun invoke(): Pair<FighterWingSpecAPI?, ShipAPI?> {
        // A failed or non-wing getOther call falls back to the dialog's single field of wing spec
        // type; both paths may still yield null.
        var mounted = UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.WING_HEADER_READ) {
            runCatching { GameAccess.invoke(frame.dialog, "getOther") as? FighterWingSpecAPI }.getOrNull()
                ?: GameAccess.uniqueFieldValue(frame.dialog, FighterWingSpecAPI::class.java)
        }
        var carrier = UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.WING_CARRIER_MATCH) {
            // The context carrier is kept only if its variant lists the mounted wing's id;
            // otherwise the installed-carrier search runs.
            contextCarrier?.takeIf { it.variant?.wings.orEmpty().contains(mounted?.id) }
                ?: NativeEquipmentContext.installedWingCarrier(frame.dialog, mounted)
        }
        // If either half is missing, both are replaced together from one installed-wing lookup so
        // spec and carrier stay paired; when that lookup yields null the partial results stand.
        if (mounted == null || carrier == null) {
            UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.WING_INSTALLED_RESOLVE) {
                NativeEquipmentContext.installedWing(frame.dialog, contextCarrier)
            }?.let { installed ->
                mounted = installed.spec
                carrier = installed.carrier
            }
        }
        UiPerformance.measure(frame.dialog, "wing", UiPerformance.Operation.WING_BAY_VALIDATE) {
            // A failing or non-numeric wing index leaves bay null, and that null is passed on to
            // the bay check.
            val bay = runCatching { GameAccess.invoke(frame.dialog, "getWingIndex") as? Number }.getOrNull()?.toInt()
            // Only keep the spec when it is actually fitted at the dialog's bay
            mounted = mounted.takeIf {
                NativeEquipmentContext.wingMountedAtBay(
                    it?.id,
                    bay,
                    runCatching { carrier?.variant?.wings }.getOrNull()
                )
            }
            // The bay state comes from the context carrier's wings when it has a variant,
            // otherwise from the dialog itself.
            if (mounted == null) {
                val state = contextCarrier?.variant?.let {
                    NativeEquipmentContext.wingBayState(bay, it.wings)
                } ?: NativeEquipmentContext.wingBayState(frame.dialog)
                PickerDiagnostics.mountedItemSkipped(frame, "wing", state.missingCardReason())
            }
        }
        // The carrier is returned even when the spec was dropped, so callers can get a null spec
        // with a non-null carrier.
        return mounted to carrier
    }
}
