/*
 * Builds two views of weapon detail snapshots: an installed view and a comparison against another
 * weapon. The installed view swaps each base row for its current-ship counterpart and groups the
 * result under the section that owns the base label. The comparison pairs a candidate with a
 * reference and computes absolute deltas tagged with a benefit direction. Both paths start from
 * baseRows, which drops the current-ship section and metadata rows. installedBaseKey links
 * current-ship labels back to base labels. The object holds no mutable state.
 */
package calvavo.features.details

/** Builds installed views and comparisons of weapon detail snapshots. */
object WeaponDetailComparison {
    /**
     * Holds both snapshots and one Row for each label key found in either weapon's base rows.
     */
    data class Table(
        val candidate: WeaponDetailSnapshot,
        val reference: WeaponDetailSnapshot,
        val rows: List<Row>,
    )

    /**
     * detail is the candidate's row, or a "—" placeholder when only the reference has the key.
     * reference is null when only the candidate has it. change carries the reference value, delta
     * and benefit for display.
     */
    data class Row(
        val detail: WeaponDetailRow,
        val reference: WeaponDetailRow?,
        val change: WeaponDetailRow,
    )

    /**
     * These descriptive rows are excluded by baseRows, so they are never compared or listed as
     * installed rows.
     */
    val metadataKeys = setOf(
        "details.delivery", "details.size", "details.mount", "details.damageType",
        "details.firingMode", "details.ammoMode", "details.fluxMode",
    )

    /**
     * Keys in this set get a delta only when both weapons report the same damage type.
     */
    private val damageKeys = setOf(
        "details.dph", "details.dps", "details.cycleDps", "details.sustainedDps",
        "details.burstDamage", "details.burstDps", "details.totalAmmoDamage",
        "details.dpsPerOp", "details.damageFlux", "details.fluxDamage",
    )

    /**
     * Includes every damage key, so those keys also need a matching, known delivery.
     */
    private val firingBasisKeys = damageKeys + setOf(
        "details.refire", "details.burstDuration", "details.burstSize",
        "details.burstRate", "details.averageRate", "details.fluxShot",
        "details.fluxBurst", "details.empShot", "details.empSecond",
    )

    /**
     * Keys in this set get a delta only when both weapons share an ammo kind that is not INVALID.
     */
    private val ammoBasisKeys = setOf(
        "details.maxAmmo", "details.totalAmmoDamage", "details.ammoPerSecond",
        "details.ammoPeriod", "details.reloadSize", "details.reloadTime",
    )

    /**
     * A rise in these keys counts as a benefit. Keys in neither this set nor lower are NEUTRAL.
     */
    private val higher = setOf(
        "details.range", "details.dph", "details.dps", "details.cycleDps",
        "details.empShot", "details.empSecond", "details.sustainedDps",
        "details.burstDamage", "details.burstDps", "details.dpsPerOp", "details.damageFlux",
        "details.turnRate", "details.spreadDecay", "details.autofireAccuracy",
        "details.maxAmmo", "details.ammoPerSecond", "details.missileHealth",
        "details.missileSpeed", "details.missileAcceleration",
        "details.missileTurnRate", "details.missileTurnAcceleration",
    )

    /**
     * A fall in these keys counts as a benefit.
     */
    private val lower = setOf(
        "details.op", "details.fluxSecond", "details.sustainedFluxSecond",
        "details.fluxDamage", "details.minSpread", "details.maxSpread",
        "details.spreadPerShot", "details.chargeTime",
    )

    /** Base rows replaced by their installed counterparts, followed by installed rows without a base row. */
    fun installedRows(snapshot: WeaponDetailSnapshot): List<WeaponDetailRow> {
        // Uses only the first current-ship section. With none, every base row becomes an
        // unavailable placeholder.
        val live = snapshot.sections.firstOrNull { it.titleKey == "details.currentShip" }?.rows.orEmpty()
        // Keys by base label, so "details.currentCooldown" replaces "details.refire". If two live
        // rows map to the same base label, associateBy keeps the last.
        val bySource = live.associateBy { installedBaseKey(it.labelKey) }
        // A label repeated across sections keeps its first occurrence.
        val base = baseRows(snapshot).distinctBy { it.labelKey }
        return base.map {
            // A base row with no live counterpart keeps its label, shows "—", and moves its base
            // value into baseValue.
            bySource[it.labelKey] ?: it.copy(
                value = "—",
                quality = DetailQuality.UNAVAILABLE,
                valueKey = null,
                baseValue = it.value,
                numericValue = null,
                changeValue = null,
            )
        } +
            live.filter { current -> base.none { it.labelKey == installedBaseKey(current.labelKey) } }
    }

    /** Preserves installed rows but attaches each one to the base theme from which it came. */
    fun installedGroups(snapshot: WeaponDetailSnapshot): List<Pair<String, List<WeaponDetailRow>>> {
        // putIfAbsent makes the first section listing a label its owner. The linked map keeps
        // section order.
        val owners = linkedMapOf<String, String>()
        snapshot.sections.filterNot { it.titleKey == "details.currentShip" }.forEach { section ->
            section.rows.forEach { row -> owners.putIfAbsent(row.labelKey, section.titleKey) }
        }
        val groups = linkedMapOf<String, MutableList<WeaponDetailRow>>()
        // Installed rows carry live labels such as "details.currentRange", which are mapped back
        // to "details.range" to find the owner. The when supplies themes for live labels with no
        // base owner.
        installedRows(snapshot).forEach { current ->
            val theme = owners[installedBaseKey(current.labelKey)] ?: when (current.labelKey) {
                "details.currentProjectileSpeed" -> "details.handling"
                "details.currentAmmo", "details.ammoPeriod", "details.maxAmmo" -> "details.ammo"
                "details.currentWeaponHealth" -> "details.handling"
                else -> "details.basic"
            }
            // Themes appear in the order of their first row, and rows keep installedRows order
            // within each theme.
            groups.getOrPut(theme) { mutableListOf() }.add(current)
        }
        return groups.map { it.key to it.value }
    }

    /**
     * Unlisted keys pass through unchanged, so base labels and unmapped live labels map to
     * themselves.
     */
    private fun installedBaseKey(key: String) = when (key) {
        "details.currentRange" -> "details.range"
        "details.currentOp" -> "details.op"
        "details.currentDamage" -> "details.dph"
        "details.currentDps" -> "details.dps"
        "details.currentCycleDps" -> "details.cycleDps"
        "details.currentSustainedDps" -> "details.sustainedDps"
        "details.currentBurstDamage" -> "details.burstDamage"
        "details.currentBurstDps" -> "details.burstDps"
        "details.currentTotalAmmoDamage" -> "details.totalAmmoDamage"
        "details.currentCooldown" -> "details.refire"
        "details.currentFluxShot" -> "details.fluxShot"
        "details.currentFluxSecond" -> "details.fluxSecond"
        "details.currentSustainedFluxSecond" -> "details.sustainedFluxSecond"
        "details.currentTurnRate" -> "details.turnRate"
        "details.currentMinSpread" -> "details.minSpread"
        "details.currentMaxSpread" -> "details.maxSpread"
        "details.currentSpreadPerShot" -> "details.spreadPerShot"
        "details.currentSpreadDecay" -> "details.spreadDecay"
        "details.currentFluxDamage" -> "details.fluxDamage"
        "details.currentAutofireAccuracy" -> "details.autofireAccuracy"
        "details.currentFluxBurst" -> "details.fluxBurst"
        "details.currentBurstRate" -> "details.burstRate"
        "details.currentAverageRate" -> "details.averageRate"
        "details.currentAmmoRate" -> "details.ammoPerSecond"
        "details.currentReloadSize" -> "details.reloadSize"
        "details.currentReloadTime" -> "details.reloadTime"
        "details.currentMissileSpeed" -> "details.missileSpeed"
        "details.currentMissileAcceleration" -> "details.missileAcceleration"
        "details.currentMissileTurnRate" -> "details.missileTurnRate"
        "details.currentMissileTurnAcceleration" -> "details.missileTurnAcceleration"
        "details.currentMissileLaunchSpeed" -> "details.missileLaunchSpeed"
        "details.currentMissileHealth" -> "details.missileHealth"
        "details.currentMissileDeceleration" -> "details.missileDeceleration"
        else -> key
    }

    /**
     * Returns null when there is no reference, when both snapshots share a weaponId, or when
     * either id is "unknown".
     */
    fun compare(
        candidate: WeaponDetailSnapshot,
        reference: WeaponDetailSnapshot?,
    ): Table? {
        if (reference == null || reference.weaponId == candidate.weaponId ||
            reference.weaponId == "unknown" ||
            candidate.weaponId == "unknown"
        ) return null
        // associateBy keeps the last row for a repeated label, whereas installedRows keeps the
        // first.
        val candidateBase = baseRows(candidate).associateBy { it.labelKey }
        val referenceBase = baseRows(reference).associateBy { it.labelKey }
        // True only when the candidate has a readable damage type equal to the reference's. If the
        // candidate has none, this is false even when the reference also has none.
        val sameDamage = damage(candidate)?.let { it == damage(reference) } == true
        // Candidate keys come first in their own order, followed by keys only the reference has.
        val rows = (candidateBase.keys + referenceBase.keys).map { key ->
            val rawCurrent = candidateBase[key]
                ?: WeaponDetailRow(key, "—", DetailQuality.UNAVAILABLE)
            val previous = referenceBase[key]
            // Negative, NaN and infinite values count as missing, which blocks the delta.
            val currentValue = rawCurrent.numericValue?.takeIf { it.isFinite() && it >= 0f }
            val previousValue = previous?.numericValue?.takeIf { it.isFinite() && it >= 0f }
            // A delta needs two usable numbers, neither row unavailable, and a shared basis for
            // the key.
            val valid = currentValue != null && previousValue != null &&
                rawCurrent.quality != DetailQuality.UNAVAILABLE &&
                previous?.quality != DetailQuality.UNAVAILABLE &&
                sameBasis(key, candidate, reference, sameDamage)
            // For example, dps 300 against 250 gives 50. The isFinite check drops a subtraction
            // that overflows to infinity.
            val difference = if (valid) (currentValue!! - previousValue!!).takeIf { it.isFinite() } else null
            // Spread decay has no meaningful direction when either weapon has zero spread.
            val direction = if (key == "details.spreadDecay" && (noSpread(candidate) || noSpread(reference)))
                BenefitDirection.NEUTRAL else benefit(key)
            // numericValue is cleared on change, so that row conveys the difference through changeValue
            // and baseValue.
            Row(
                detail = rawCurrent,
                reference = previous,
                change = rawCurrent.copy(
                    baseValue = previous?.value,
                    numericValue = null,
                    changeValue = difference,
                    changeDisplay = ChangeDisplay.ABSOLUTE,
                    benefit = direction,
                ),
            )
        }
        return Table(candidate, reference, rows)
    }

    /**
     * Shared by both views and by noSpread. Section order and duplicates are preserved here.
     */
    fun baseRows(snapshot: WeaponDetailSnapshot): List<WeaponDetailRow> =
        snapshot.sections.filterNot { it.titleKey == "details.currentShip" }.flatMap { it.rows }
            .filterNot { it.labelKey in metadataKeys }

    /**
     * Scans every section, including the current-ship one. Prefers valueKey over display text and
     * treats blank or "—" as no damage type.
     */
    private fun damage(snapshot: WeaponDetailSnapshot): String? =
        snapshot.sections.flatMap { it.rows }.find { it.labelKey == "details.damageType" }
            ?.let { it.valueKey ?: it.value }?.takeIf { it.isNotBlank() && it != "—" }

    /**
     * A key in several sets must pass every check. For example, details.dps needs the same damage
     * type and the same known delivery.
     */
    private fun sameBasis(
        key: String,
        candidate: WeaponDetailSnapshot,
        reference: WeaponDetailSnapshot,
        sameDamage: Boolean,
    ): Boolean {
        if (key in damageKeys && !sameDamage) return false
        // An UNKNOWN delivery on the candidate blocks the delta even when the reference is also
        // UNKNOWN.
        if (key in firingBasisKeys &&
            (candidate.semantics.delivery == WeaponDelivery.UNKNOWN ||
                candidate.semantics.delivery != reference.semantics.delivery)
        ) return false
        if (key in ammoBasisKeys &&
            (candidate.semantics.ammo == WeaponAmmo.INVALID ||
                candidate.semantics.ammo != reference.semantics.ammo)
        ) return false
        return true
    }

    /**
     * higher is checked first, so a key in both sets would count as HIGHER.
     */
    private fun benefit(key: String): BenefitDirection = when (key) {
        in higher -> BenefitDirection.HIGHER
        in lower -> BenefitDirection.LOWER
        else -> BenefitDirection.NEUTRAL
    }

    /**
     * True only when all three spread rows exist with a numeric value of exactly 0. A missing row
     * makes this false.
     */
    private fun noSpread(snapshot: WeaponDetailSnapshot): Boolean = listOf(
        "details.minSpread", "details.maxSpread", "details.spreadPerShot",
    ).all { key -> baseRows(snapshot).firstOrNull { it.labelKey == key }?.numericValue == 0f }
}
