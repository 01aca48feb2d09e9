/*
 * Finds panels exposing getShipDisplay among the dialog's roots and their native descendants, then
 * reads each panel's wing targets and keeps those whose glow fader is on. Both the root scans and
 * the target reads are timed through UiPerformance under the wing label. The first panel that
 * yields exactly one glowing wing id supplies the result; otherwise the result is null.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess

internal class InstalledWingSearch(
    private val roots: List<Any>,
    private val dialog: UIPanelAPI,
    private val counts: IntArray?,
    private val scannedRoots: Ref.IntRef,
    private val carrier: ShipAPI,
) : () -> NativeEquipmentContext.InstalledWing? {
    override fun invoke(): NativeEquipmentContext.InstalledWing? {
        // Panels are deduplicated by identity hash code, so a panel reached from two roots is
        // checked only once.
        val panels = roots
            .asSequence()
            .flatMap { root ->
                val descendants = UiPerformance.measure(
                    dialog,
                    "wing",
                    UiPerformance.Operation.WING_ROOT_SCAN,
                ) {
                    // scannedRoots is counted only when a counts array is given.
                    counts?.let { scannedRoots.element++ }
                    NativeEquipmentContext.nativeObjects(
                        root,
                        6,
                        900,
                        counts,
                    ).toList()
                }
                // Each root is itself a candidate. The descendants are turned into a list inside
                // the timed block, so the measurement covers the actual scan.
                sequenceOf(root) + descendants.asSequence()
            }
            .filterIsInstance<UIPanelAPI>()
            .distinctBy(System::identityHashCode)
            .filter { GameAccess.getMethodsMatching(it, "getShipDisplay", 0).isNotEmpty() }
        for (panel in panels) {
            val selected = UiPerformance.measure(
                dialog,
                "wing",
                UiPerformance.Operation.WING_TARGETS_READ,
            ) {
                NativeEquipmentContext.refitWingTargets(panel, carrier)
            }
            // Keep only targets whose glow fader is fading in or already faded in.
            val glowing = selected.filter { (component, _) ->
                val fader = runCatching { GameAccess.invoke(component, "getGlowFader") }.getOrNull()
                runCatching { fader?.let { GameAccess.invoke(it, "isFadingIn") } as? Boolean }.getOrNull() == true ||
                    runCatching { fader?.let { GameAccess.invoke(it, "isFadedIn") } as? Boolean }.getOrNull() == true
            }
            // Several glowing targets with the same wing id count as one. Two distinct ids, or
            // none, make singleOrNull return null, and the next panel is tried.
            val wings = glowing.map { it.second }.distinctBy { wing -> runCatching { wing.id }.getOrNull() }.singleOrNull()
            if (wings != null) return NativeEquipmentContext.InstalledWing(wings, carrier)
        }
        return null
    }
}
