/*
 * Reads weapon-spec entries from the frame's native list and stores their count in the shared
 * IntRef, so InstallWeaponsCandidateRows reports it only after this runs.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import kotlin.jvm.internal.Ref

private class InstallWeaponsEntries(
    private val frame: NativePicker.Frame,
    private val candidateCount: Ref.IntRef
) : () -> List<NativePicker.Entry<WeaponSpecAPI>> {
    override fun invoke(): List<NativePicker.Entry<WeaponSpecAPI>> =
        NativePicker.entries(
            frame.list,
            WeaponSpecAPI::class.java
        ).also { candidateCount.element = it.size }
}
