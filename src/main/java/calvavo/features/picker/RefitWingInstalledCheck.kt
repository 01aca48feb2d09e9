/*
 * Reports whether a wing spec's id is in the installed-id set given at construction, and a spec
 * whose id read throws counts as not installed.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

/** Match candidates against the captured installed wing ids. */
internal class RefitWingInstalledCheck(
    private val installedIds: Set<String>,
) : (FighterWingSpecAPI) -> Boolean {
    override fun invoke(candidate: FighterWingSpecAPI): Boolean {
        return try {
            installedIds.contains(candidate.id)
        } catch (_: Throwable) {
            false
        }
    }
}
