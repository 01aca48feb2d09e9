/*
 * Keeps a running record of damage dealt to test targets, with counters for shield overflow,
 * negative shield readings, duplicate reports and rejected reports. callback appends an entry and
 * files its index in a per-frame map keyed by source and target objects. report either attaches a
 * weapon to the single entry indexed there (when channels is null) or appends its own explicit
 * script entry. finishFrame empties that map, so clarification only finds entries logged since the
 * last call. snapshot copies everything into a Summary whose sums skip tail and excluded entries.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI
import java.util.IdentityHashMap

internal class TargetTestDamageLedger {
  enum class Origin {
    PRIMARY,
    AUXILIARY,
    SCRIPT,
    UNKNOWN
  }

  enum class Evidence {
    DIRECT,
    EXPLICIT,
    INFERRED
  }

  data class Entry(
    val source: String,
    val target: String,
    val weapon: String?,
    val origin: Origin,
    val evidence: Evidence,
    val channels: TargetTestChannels,
    val tail: Boolean,
    val clarified: Boolean = false,
    val continuous: Boolean = false,
    val excluded: String? = null,
  )

  data class Summary(
    val entries: List<Entry>,
    val shieldOverflow: Double,
    val negativeShieldEvents: Int,
    val duplicateReports: Int,
    val rejectedReports: Int,
  ) {
    fun damage(origin: Origin): Double = entries
      .filter { it.origin == origin && !it.tail && it.excluded == null }
      .fold(0.0) { acc, entry -> acc + entry.channels.damage }

    /**
     * Counterpart of damage: sums only the excluded, non-tail entries, so the two never count the
     * same entry.
     */
    fun excludedDamage(): Double = entries
      .filter { !it.tail && it.excluded != null }
      .fold(0.0) { acc, entry -> acc + entry.channels.damage }

    fun continuousDamage(): Double = entries
      .filter { it.continuous && !it.tail && it.excluded == null }
      .fold(0.0) { acc, entry -> acc + entry.channels.damage }

    fun evidence(evidence: Evidence): Double = entries
      .filter { it.evidence == evidence && !it.tail && it.excluded == null }
      .fold(0.0) { acc, entry -> acc + entry.channels.damage }
  }

  private val entries = mutableListOf<Entry>()
  private val anonymousSource = Any()
  /**
   * Maps source to target to entry indices for the current frame, compared by object identity. A
   * null source is filed under anonymousSource.
   */
  private val recent = IdentityHashMap<Any, IdentityHashMap<Any, MutableList<Int>>>()
  private val reports = HashSet<String>()
  private var overflow = 0.0
  private var negative = 0
  private var duplicates = 0
  private var rejected = 0

  fun callback(
    source: Any?,
    target: Any,
    weapon: String?,
    origin: Origin,
    evidence: Evidence,
    channels: TargetTestChannels,
    tail: Boolean,
    shieldOverflow: Float,
    shield: Float,
    continuous: Boolean = false,
    excluded: String? = null,
  ) {
    // Only finite positive overflow adds to the total. NaN or negative values are dropped.
    if (shieldOverflow.isFinite() && shieldOverflow > 0f) overflow += shieldOverflow
    if (shield.isFinite() && shield < 0f) negative++
    val index = entries.size
    entries += Entry(
      identity(source),
      identity(target),
      weapon,
      origin,
      evidence,
      clean(channels),
      tail,
      continuous = continuous,
      excluded = excluded,
    )
    val bySource = recent.getOrPut(source ?: anonymousSource) { IdentityHashMap() }
    bySource.getOrPut(target) { mutableListOf() }.add(index)
  }

  fun report(
    id: String,
    source: Any?,
    target: Any,
    weapon: String,
    channels: TargetTestChannels?,
    tail: Boolean,
  ): Boolean {
    if (id.isBlank() || weapon.isBlank()) {
      rejected++
      return false
    }
    if (id in reports) {
      duplicates++
      return false
    }
    // Caps distinct ids at 4096. Past that, every new id is rejected until clear.
    if (reports.size >= 4096) {
      rejected++
      return false
    }
    // The id is stored before the checks below, so an id rejected there counts as a duplicate if
    // sent again.
    reports += id
    if (channels == null) {
      val matches = recent[source ?: anonymousSource]?.get(target).orEmpty()
      // Zero or several matches is ambiguous. For example, two hits from the same source on the
      // same target this frame cause a rejection.
      if (matches.size != 1) {
        rejected++
        return false
      }
      val index = matches.single()
      // Keeps the entry's origin unless it is UNKNOWN, which becomes SCRIPT.
      entries[index] = entries[index].copy(
        weapon = weapon,
        origin = entries[index].origin.takeUnless { it == Origin.UNKNOWN } ?: Origin.SCRIPT,
        clarified = true,
      )
      return true
    }
    // callback zeroes bad channel values, but an explicit report is rejected whole if any channel
    // is negative or not finite.
    if (listOf(
        channels.hull,
        channels.armor,
        channels.shield,
        channels.emp,
      ).any { !it.isFinite() || it < 0.0 }
    ) {
      rejected++
      return false
    }
    entries += Entry(
      identity(source),
      identity(target),
      weapon,
      Origin.SCRIPT,
      Evidence.EXPLICIT,
      channels,
      tail,
    )
    return true
  }

  fun knowsFrameTarget(target: Any): Boolean = recent.values.any { it.containsKey(target) }

  fun rejectReport() { rejected++ }

  fun finishFrame() { recent.clear() }
  fun snapshot(): Summary = Summary(entries.toList(), overflow, negative, duplicates, rejected)
  fun clear() {
    entries.clear()
    recent.clear()
    reports.clear()
    overflow = 0.0
    negative = 0
    duplicates = 0
    rejected = 0
  }

  /**
   * A ship without an id falls back to its identity hash. A null value becomes "unknown".
   */
  private fun identity(value: Any?): String = if (value is ShipAPI) value.id ?: "ship@${System.identityHashCode(value)}" else if (value == null) "unknown" else value.javaClass.simpleName + '@' + System.identityHashCode(value)
  private fun clean(value: TargetTestChannels) = TargetTestChannels(clean(value.hull), clean(value.armor), clean(value.shield), clean(value.emp))
  /**
   * NaN, infinities and negatives all become 0.
   */
  private fun clean(value: Double) = if (value.isFinite() && value >= 0.0) value else 0.0
}
