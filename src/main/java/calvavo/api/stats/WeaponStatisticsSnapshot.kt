/*
 * Builds a caller-facing view of a weapon detail snapshot, exposing its id, title, behavior flag,
 * mechanisms and sections as read-only values, while keeping a module-internal copy of the source.
 */
package calvavo.api.stats

import calvavo.features.details.WeaponDetailSnapshot
import java.util.Collections

/** Caller-facing weapon statistics plus an internal immutable copy of the source snapshot. */
class WeaponStatisticsSnapshot private constructor(snapshot: WeaponDetailSnapshot) {
    val weaponId: String = snapshot.weaponId
    val title: String = snapshot.title
    val customBehavior: Boolean = snapshot.customBehavior
    /**
     * Copied into a LinkedHashSet, so iteration order is kept and later changes to the snapshot's
     * set do not show here.
     */
    val mechanisms: Set<String> = Collections.unmodifiableSet(LinkedHashSet(snapshot.mechanisms))
    val sections: List<WeaponStatisticSection> = snapshot.sections.map { WeaponStatisticSection.from(it.titleKey, it.rows) }.immutable()
    /**
     * Reuses the mechanisms set above, so internal readers and callers see the same mechanisms.
     */
    internal val source: WeaponDetailSnapshot = snapshot.copy(sections = snapshot.sections.map { it.copy(rows = it.rows.immutable()) }.immutable(), annotations = snapshot.annotations.immutable(), mechanisms = mechanisms)

    companion object {
        // Only way to build one, since the constructor is private.
        internal fun from(snapshot: WeaponDetailSnapshot): WeaponStatisticsSnapshot = WeaponStatisticsSnapshot(snapshot)
    }
}
