/*
 * Judges whether one weapon spec is a clear upgrade over another in the same similar group, and
 * lists the per-stat differences between them. extract reads a WeaponSpecAPI into Features:
 * identity traits plus a Metric-to-value map, with every unreadable value held as null. preferred
 * calls compare once with costs counted and, for a tradeoff or insufficient-data result, once more
 * with costs left out. It then adds the analysis-only differences from performanceChanges and
 * metricChange. advantageDirections turns a marked Result into Advantage buckets. No state is
 * shared: each function works only on the Features passed to it.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import com.fs.starfarer.api.loading.ProjectileSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Stateless rules object, so it can be called from any number of places without setup or call
 * order.
 */
object WeaponUpgradeRules {
    /**
     * Each metric carries its UI label key, whether a larger value is better, and the Advantage
     * bucket it reports under. higherBetter flips the sign of direction in compare. The
     * declaration order sets the order in which compare and performanceChanges walk the metrics,
     * so it also sets the order of the changes they return.
     */
    enum class Metric(
        val labelKey: String,
        val higherBetter: Boolean,
        val advantage: Advantage,
    ) {
        RANGE("details.range", true, Advantage.RANGE),
        DPS("details.cycleDps", true, Advantage.OUTPUT),
        SUSTAINED_DPS("details.sustainedDps", true, Advantage.OUTPUT),
        BURST_DAMAGE("details.burstDamage", true, Advantage.BURST),
        SPEED("details.currentProjectileSpeed", true, Advantage.HANDLING),
        TURN("details.turnRate", true, Advantage.HANDLING),
        SPREAD_DECAY("details.spreadDecay", true, Advantage.HANDLING),
        ACCURACY("details.autofireAccuracy", true, Advantage.HANDLING),
        /**
         * Lower OP wins, so an OP increase counts as a regression whenever costs are part of the
         * decision.
         */
        OP("details.op", false, Advantage.COST),
        FLUX("details.fluxSecond", false, Advantage.EFFICIENCY),
        SUSTAINED_FLUX("details.sustainedFluxSecond", false, Advantage.EFFICIENCY),
        FLUX_DAMAGE("details.fluxDamage", false, Advantage.EFFICIENCY),
        MIN_SPREAD("details.minSpread", false, Advantage.HANDLING),
        MAX_SPREAD("details.maxSpread", false, Advantage.HANDLING),
        SPREAD_BUILDUP("details.spreadPerShot", false, Advantage.HANDLING),
        CHARGE("details.chargeTime", false, Advantage.TEMPO),
        BEAM_UP("upgrade.beamChargeup", false, Advantage.TEMPO),
        BEAM_DOWN("upgrade.beamChargedown", false, Advantage.TEMPO),
        /**
         * Seconds per firing cycle, derived in extract from burst damage over DPS; single-shot
         * missiles derive it from damage per shot instead.
         */
        CYCLE("details.refire", false, Advantage.TEMPO),
        DAMAGE_PER_SHOT("details.dph", true, Advantage.DAMAGE),
        BURST_RATE("upgrade.burstRate", true, Advantage.BURST),
        /**
         * Idle time between bursts, derived in metricValue as CYCLE minus burst duration.
         */
        BURST_RECOVERY("upgrade.burstRecovery", false, Advantage.TEMPO),
        /**
         * Shots per second, derived in metricValue as sustained DPS over damage per shot.
         */
        AVERAGE_RATE("upgrade.averageRate", true, Advantage.TEMPO),
        DPS_PER_OP("details.dpsPerOp", true, Advantage.COST),
        OPENING_ONE("upgrade.openingOne", true, Advantage.BURST),
        OPENING_THREE("upgrade.openingThree", true, Advantage.BURST),
        AMMO_CAPACITY("details.maxAmmo", true, Advantage.AMMO),
        AMMO_REGEN("details.ammoPerSecond", true, Advantage.AMMO),
        MISSILE_SPEED("details.missileSpeed", true, Advantage.HANDLING),
        MISSILE_ACCELERATION("details.missileAcceleration", true, Advantage.HANDLING),
        MISSILE_TURN("details.missileTurnRate", true, Advantage.HANDLING),
        MISSILE_TURN_ACCELERATION("details.missileTurnAcceleration", true, Advantage.HANDLING),
        MISSILE_HEALTH("details.missileHealth", true, Advantage.HANDLING),
        MISSILE_LAUNCH("details.missileLaunchSpeed", false, Advantage.HANDLING),
        MISSILE_DECELERATION("details.missileDeceleration", false, Advantage.HANDLING),
        MISSILE_ARMING("details.missileArming", false, Advantage.BURST),
        MISSILE_FLIGHT("details.missileFlight", false, Advantage.RANGE),
        MISSILE_EXPLOSION("details.missileExplosion", false, Advantage.DAMAGE),
        MISSILE_IMPACT("details.missileImpact", false, Advantage.DAMAGE),
        EMP_SHOT("details.empShot", true, Advantage.EMP),
        EMP_SECOND("details.empSecond", true, Advantage.EMP),
    }

    /**
     * compare checks in a fixed order: outside similar, insufficient traits, incomparable traits,
     * then per-metric results. Only POSSIBLE_UPGRADE counts as marked.
     */
    enum class Status {
        POSSIBLE_UPGRADE,
        TRADEOFF,
        INSUFFICIENT_DATA,
        INCOMPARABLE,
        NO_ADVANTAGE,
        OUTSIDE_SIMILAR,
    }

    enum class Advantage(val labelKey: String) {
        DAMAGE("upgrade.direction.damage"),
        BURST("upgrade.direction.burst"),
        OUTPUT("upgrade.direction.output"),
        TEMPO("upgrade.direction.tempo"),
        RANGE("upgrade.direction.range"),
        HANDLING("upgrade.direction.handling"),
        EFFICIENCY("upgrade.direction.efficiency"),
        COST("upgrade.direction.cost"),
        AMMO("upgrade.direction.ammo"),
        EMP("upgrade.direction.emp"),
    }

    /**
     * Constructor order is reference first, then candidate, so callers pass the old value before
     * the new one.
     */
    data class Change(
        val metric: Metric,
        val reference: Double,
        val candidate: Double,
    )

    /**
     * INCLUDE_COSTS keeps the costMetrics in the decision. ALLOW_COST_INCREASE removes them, so a
     * weapon that costs more OP or flux can still be marked as an upgrade.
     */
    enum class Mode {
        INCLUDE_COSTS,
        ALLOW_COST_INCREASE,
    }

    /**
     * A null trait means the value could not be read. compare turns any null trait into
     * INSUFFICIENT_DATA instead of guessing. Map entries from extract are either null or finite
     * and non-negative. A key that is absent reads as null, just like an entry holding null.
     */
    data class Features(
        val id: String?,
        val category: String?,
        val type: String?,
        val size: String?,
        val damage: String?,
        val beam: Boolean?,
        val burstBeam: Boolean?,
        val purePd: Boolean?,
        val auxiliaryPd: Boolean?,
        val usesAmmo: Boolean?,
        val mountType: String?,
        val restrictedMount: Boolean?,
        val burstSize: Int?,
        val burstDuration: Double?,
        val damagePerShot: Double?,
        val interruptible: Boolean?,
        val values: Map<Metric, Double?>,
        val missile: Boolean? = null,
    )

    /**
     * compare fills status, improvements, regressions, missing and the cost fields; preferred adds
     * the analysis fields afterwards with copy.
     */
    data class Result(
        val status: Status,
        val improvements: List<Change> = emptyList(),
        val regressions: List<Metric> = emptyList(),
        val missing: List<Metric> = emptyList(),
        val mode: Mode = Mode.INCLUDE_COSTS,
        val opChange: Change? = null,
        val costs: List<Change> = emptyList(),
        val unknownCosts: List<Metric> = emptyList(),
        val inapplicable: List<Metric> = emptyList(),
        val analysisChanges: List<Change> = emptyList(),
        val analysisAvailable: Boolean = false,
        val contextChanges: List<Change> = emptyList(),
        val missileAnalysis: Boolean = false,
    ) {
        /**
         * The only test callers need to decide whether to flag the candidate as an upgrade.
         */
        val marked: Boolean
            get() = status == Status.POSSIBLE_UPGRADE
    }

    /**
     * These metrics are removed from the decision set under ALLOW_COST_INCREASE. They are always
     * reported through costs and unknownCosts.
     */
    val costMetrics: Set<Metric> = setOf(
        Metric.OP,
        Metric.FLUX,
        Metric.SUSTAINED_FLUX,
        Metric.FLUX_DAMAGE,
    )

    /**
     * metricChange reports these only when both weapons are missiles.
     */
    val missileMetrics: Set<Metric> = setOf(
        Metric.MISSILE_SPEED,
        Metric.MISSILE_ACCELERATION,
        Metric.MISSILE_TURN,
        Metric.MISSILE_TURN_ACCELERATION,
        Metric.MISSILE_HEALTH,
        Metric.MISSILE_LAUNCH,
        Metric.MISSILE_DECELERATION,
        Metric.MISSILE_ARMING,
        Metric.MISSILE_FLIGHT,
        Metric.MISSILE_EXPLOSION,
        Metric.MISSILE_IMPACT,
    )

    /**
     * A subset of missileMetrics that preferred moves out of analysisChanges and into
     * contextChanges.
     */
    val contextMetrics: Set<Metric> = setOf(
        Metric.MISSILE_LAUNCH,
        Metric.MISSILE_DECELERATION,
        Metric.MISSILE_ARMING,
        Metric.MISSILE_FLIGHT,
        Metric.MISSILE_EXPLOSION,
        Metric.MISSILE_IMPACT,
    )

    /**
     * These never affect the verdict; compare removes them from the decision set, so they show
     * only in preferred's analysis lists.
     */
    val analysisOnlyMetrics: Set<Metric> = setOf(
        Metric.DPS_PER_OP,
        Metric.OPENING_ONE,
        Metric.OPENING_THREE,
        Metric.AMMO_CAPACITY,
        Metric.AMMO_REGEN,
        Metric.EMP_SHOT,
        Metric.EMP_SECOND,
    ) + missileMetrics

    /**
     * Returns no directions unless the result is marked. A marked result therefore gives at least
     * one direction from its improvements.
     */
    fun advantageDirections(result: Result): List<Advantage> {
        if (!result.marked) {
            return emptyList()
        }
        // A linked set drops duplicates when several metrics share a bucket, such as DPS and
        // SUSTAINED_DPS both mapping to OUTPUT.
        val present = result.improvements.mapTo(linkedSetOf()) { it.metric.advantage }
        // A cost counts as an advantage only when the candidate is lower beyond tolerance. This
        // also applies under ALLOW_COST_INCREASE, where costs played no part in the verdict.
        present += result.costs
            .filter { direction(it.candidate, it.reference) < 0 }
            .map { it.metric.advantage }
        // Output follows Advantage declaration order, not discovery order. For example,
        // improvements in RANGE and DPS plus cheaper FLUX give OUTPUT, RANGE, EFFICIENCY.
        return Advantage.values().filter { it in present }
    }

    /**
     * Each API read is wrapped on its own, so one failing getter leaves only its own field null
     * and the rest of the profile is still built.
     */
    fun extract(spec: WeaponSpecAPI): Features {
        val stats = runCatching { spec.derivedStats }.getOrNull()
        val projectile = runCatching { spec.projectileSpec }.getOrNull()
        // Missile-specific reads happen only when the projectile spec is a MissileSpecAPI; for all
        // other weapons they stay null.
        val missile = projectile as? MissileSpecAPI
        val missileHull = runCatching { missile?.hullSpec }.getOrNull()
        val missileEngine = runCatching { missileHull?.engineSpec }.getOrNull()
        val beam = runCatching { spec.isBeam }.getOrNull()
        val hints = runCatching { spec.aiHints }.getOrNull()
        // Null when the hints cannot be read, so compare can tell unknown apart from false.
        val auxiliaryPd = hints?.contains(WeaponAPI.AIHints.PD_ALSO)
        // Pure PD means the PD hint is present and PD_ALSO is absent. A weapon with both hints is
        // auxiliary, not pure.
        val purePd = hints?.let { it.contains(WeaponAPI.AIHints.PD) && auxiliaryPd == false }
        val usesAmmo = runCatching { spec.usesAmmo() }.getOrNull()
        // A linked map keeps insertion order. Ammo and missile entries are added below only when
        // they apply, so other weapons have no such keys.
        val values = linkedMapOf<Metric, Double?>(
            Metric.EMP_SHOT to extractNumber { stats?.empPerShot },
            Metric.EMP_SECOND to extractNumber { stats?.empPerSecond },
            Metric.RANGE to extractNumber { spec.maxRange },
            Metric.DPS to extractNumber { stats?.dps },
            Metric.SUSTAINED_DPS to extractNumber { stats?.sustainedDps },
            Metric.BURST_DAMAGE to extractNumber { stats?.burstDamage },
            Metric.SPEED to extractNumber {
                // Beams get no projectile speed, so SPEED is null for them. A non-beam whose
                // projectile is not a ProjectileSpecAPI also gets null.
                if (beam == true) null else (projectile as? ProjectileSpecAPI)?.getMoveSpeed(null, null)
            },
            Metric.TURN to extractNumber { spec.turnRate },
            Metric.SPREAD_DECAY to extractNumber { spec.spreadDecayRate },
            Metric.ACCURACY to extractNumber { spec.autofireAccBonus },
            Metric.OP to extractNumber { spec.getOrdnancePointCost(null) },
            Metric.FLUX to extractNumber { stats?.fluxPerSecond },
            Metric.SUSTAINED_FLUX to extractNumber { stats?.sustainedFluxPerSecond },
            Metric.FLUX_DAMAGE to extractNumber { stats?.fluxPerDam },
            Metric.MIN_SPREAD to extractNumber { spec.minSpread },
            Metric.MAX_SPREAD to extractNumber { spec.maxSpread },
            Metric.SPREAD_BUILDUP to extractNumber { spec.spreadBuildup },
            Metric.CHARGE to extractNumber { spec.chargeTime },
            Metric.BEAM_UP to extractNumber { spec.beamChargeupTime },
            Metric.BEAM_DOWN to extractNumber { spec.beamChargedownTime },
            Metric.CYCLE to run {
                // Cycle time is burst damage divided by DPS. For example, 300 burst damage at 150
                // DPS gives 2.0 seconds. Either value missing or zero leaves CYCLE null.
                val burst = extractNumber { stats?.burstDamage }
                val dps = extractNumber { stats?.dps }
                if (burst != null && burst > 0.0 && dps != null && dps > 0.0) {
                    burst / dps
                } else {
                    null
                }
            },
        )
        // Ammo metrics exist only for ammo users. For others the keys are absent, and ammoMode and
        // metricValue read them as null.
        if (usesAmmo == true) {
            // A capacity of zero or less is stored as null, so ammoMode reports no ammo mode.
            values[Metric.AMMO_CAPACITY] = runCatching { spec.maxAmmo.takeIf { it > 0 }?.toDouble() }.getOrNull()
            values[Metric.AMMO_REGEN] = extractNumber { spec.ammoPerSecond }
        }
        if (missile != null) {
            // For single-shot missiles, CYCLE is replaced with damage per shot over DPS. For
            // example, 500 damage at 100 DPS gives 5.0 seconds.
            if (runCatching { spec.burstSize == 1 }.getOrDefault(false)) {
                val shot = extractNumber { stats?.damagePerShot }
                // Reuses the DPS already filtered by extractNumber, so it is either null or finite
                // and non-negative.
                val dps = values[Metric.DPS]
                values[Metric.CYCLE] = if (shot != null && shot > 0.0 && dps != null && dps > 0.0) {
                    shot / dps
                } else {
                    null
                }
            }
            values[Metric.MISSILE_SPEED] = extractNumber { missileEngine?.maxSpeed }
            values[Metric.MISSILE_ACCELERATION] = extractNumber { missileEngine?.acceleration }
            values[Metric.MISSILE_TURN] = extractNumber { missileEngine?.maxTurnRate }
            values[Metric.MISSILE_TURN_ACCELERATION] = extractNumber { missileEngine?.turnAcceleration }
            values[Metric.MISSILE_HEALTH] = extractNumber { missileHull?.hitpoints }
            values[Metric.MISSILE_LAUNCH] = extractNumber { missile.launchSpeed }
            values[Metric.MISSILE_DECELERATION] = extractNumber { missileEngine?.deceleration }
            // Arming is the gap between maximum and minimum flight time. extractNumber drops the
            // value if the difference is negative.
            values[Metric.MISSILE_ARMING] = extractNumber { missile.maxFlightTime - missile.minFlightTime }
            values[Metric.MISSILE_FLIGHT] = extractNumber { missile.maxFlightTime }
            values[Metric.MISSILE_EXPLOSION] = extractNumber { missile.nonHitEffectDamageRadius }
            values[Metric.MISSILE_IMPACT] = extractNumber { missile.nonHitEffectStrength }
        }
        return Features(
            id = runCatching { spec.weaponId }.getOrNull(),
            category = category(spec),
            type = runCatching { spec.type?.name }.getOrNull(),
            size = runCatching { spec.size?.name }.getOrNull(),
            damage = runCatching { spec.damageType?.name }.getOrNull(),
            beam = beam,
            burstBeam = runCatching { spec.isBurstBeam }.getOrNull(),
            purePd = purePd,
            auxiliaryPd = auxiliaryPd,
            usesAmmo = usesAmmo,
            mountType = runCatching { spec.mountType?.name }.getOrNull(),
            restrictedMount = runCatching { spec.isRestrictToSpecifiedMountType }.getOrNull(),
            burstSize = runCatching { spec.burstSize.takeIf { it > 0 } }.getOrNull(),
            burstDuration = extractNumber { stats?.burstFireDuration },
            damagePerShot = extractNumber { stats?.damagePerShot },
            interruptible = runCatching { spec.isInterruptibleBurst }.getOrNull(),
            values = values,
            missile = projectile?.let { it is MissileSpecAPI },
        )
    }

    private fun category(spec: WeaponSpecAPI): String? = runCatching {
        AdvancedWeaponRules.weaponPrimaryRole(spec)
    }.getOrNull()

    /**
     * Exceptions, null, NaN, infinite and negative readings all become null. Every stored number
     * is therefore finite and non-negative.
     */
    private fun extractNumber(read: () -> Float?): Double? {
        val value = runCatching(read).getOrNull()
        return value?.takeIf { it.isFinite() && it >= 0f }?.toDouble()
    }

    /**
     * The verdict and the analysis are computed separately. The analysis lists are filled even
     * when the verdict is TRADEOFF or INCOMPARABLE.
     */
    fun preferred(candidate: Features, reference: Features, inSimilarGroup: Boolean): Result {
        val verdict = preferredVerdict(candidate, reference, inSimilarGroup)
        // Uses the same gate as compare's OUTSIDE_SIMILAR check, so a weapon compared with itself
        // gets no analysis.
        val analysisAvailable = inSimilarGroup && candidate.id != reference.id
        val analysisMetrics = if (analysisAvailable) {
            performanceChanges(candidate, reference)
        } else {
            emptyList()
        }
        // The analysis is split by contextMetrics: missile launch, deceleration, arming, flight,
        // explosion and impact go to contextChanges; everything else goes to analysisChanges.
        return verdict.copy(
            analysisChanges = analysisMetrics.filterNot { it.metric in contextMetrics },
            analysisAvailable = analysisAvailable,
            contextChanges = analysisMetrics.filter { it.metric in contextMetrics },
            missileAnalysis = analysisAvailable &&
                candidate.missile == true &&
                reference.missile == true,
        )
    }

    /**
     * Works out three shared fences once, then asks metricChange about every metric, including the
     * decision metrics compare already judged.
     */
    private fun performanceChanges(candidate: Features, reference: Features): List<Change> {
        // Requires a known damage type on the candidate, so two unknown types never count as the
        // same.
        val sameDamage = candidate.damage != null && candidate.damage == reference.damage
        // Beam and burst-beam flags must both be known and equal on both sides.
        val sameElement = candidate.beam != null &&
            candidate.beam == reference.beam &&
            candidate.burstBeam != null &&
            candidate.burstBeam == reference.burstBeam
        // Ammo mode is true for regenerating ammo and false for non-regenerating ammo. Both sides
        // must have a known mode and the same one.
        val sameAmmo = ammoMode(candidate).let { it != null && it == ammoMode(reference) }
        return Metric.values().mapNotNull { metric ->
            metricChange(metric, candidate, reference, sameDamage, sameElement, sameAmmo)
        }
    }

    /**
     * Runs a chain of fences in which the first failing rule returns null. A Change comes back
     * only when both values exist and the metric is reported as changed.
     */
    private fun metricChange(
        metric: Metric,
        candidate: Features,
        reference: Features,
        sameDamage: Boolean,
        sameElement: Boolean,
        sameAmmo: Boolean,
    ): Change? {
        // EMP metrics skip every later fence and need only the same element.
        val rightElement = metric == Metric.EMP_SHOT || metric == Metric.EMP_SECOND
        if (rightElement) {
            // Per-shot EMP also requires the candidate to be a non-beam weapon. Per-second EMP is
            // allowed for beams.
            if (!(sameElement && (metric != Metric.EMP_SHOT || candidate.beam == false))) {
                return null
            }
            val newValue = metricValue(candidate, metric) ?: return null
            val oldValue = metricValue(reference, metric) ?: return null
            // EMP equality is exact, not tolerance-based, so a tiny float difference still counts
            // as a change.
            return if (newValue == oldValue) null else Change(metric, oldValue, newValue)
        }
        val isMissileMetric = metric in missileMetrics
        // Missile stats are compared only when both sides are known missiles.
        if (isMissileMetric && (candidate.missile != true || reference.missile != true)) {
            return null
        }
        val ammoValue = metric == Metric.AMMO_CAPACITY || metric == Metric.AMMO_REGEN
        // Ammo capacity and regen are compared only within the same ammo mode, and regen only when
        // the candidate actually regenerates.
        if (ammoValue && !sameAmmo) return null
        if (metric == Metric.AMMO_REGEN && ammoMode(candidate) != true) return null
        // True when exactly one side is a missile, or when one side is a missile and the other is
        // unknown.
        val mixedDomains = candidate.missile != reference.missile &&
            (candidate.missile == true || reference.missile == true)
        val allowedWhenMixed = metric == Metric.RANGE || metric == Metric.OP
        // Across missile and non-missile weapons, only RANGE and OP are reported.
        if (mixedDomains && !allowedWhenMixed) return null
        if (candidate.missile == true && metric == Metric.AVERAGE_RATE) return null
        val continuousFireMetric = metric == Metric.SUSTAINED_DPS ||
            metric == Metric.SUSTAINED_FLUX
        val ammoFenced = candidate.usesAmmo == true || reference.usesAmmo == true
        // When either side uses ammo, sustained figures are reported only if both sides regenerate
        // ammo.
        if (continuousFireMetric && ammoFenced && (!sameAmmo || ammoMode(candidate) != true)) {
            return null
        }
        // When beam or burst-beam kind differs, only the four kind-independent metrics continue
        // past this point.
        val sameAttackClass = sameElement ||
            metric == Metric.RANGE ||
            metric == Metric.OP ||
            metric == Metric.TURN ||
            metric == Metric.ACCURACY
        if (!sameAttackClass) {
            return null
        }
        val damageFenced = metric == Metric.DAMAGE_PER_SHOT ||
            metric == Metric.DPS ||
            metric == Metric.SUSTAINED_DPS ||
            metric == Metric.BURST_DAMAGE ||
            metric == Metric.BURST_RATE ||
            metric == Metric.BURST_RECOVERY ||
            metric == Metric.AVERAGE_RATE ||
            metric == Metric.CHARGE ||
            metric == Metric.BEAM_UP ||
            metric == Metric.BEAM_DOWN ||
            metric == Metric.CYCLE ||
            metric == Metric.OPENING_ONE ||
            metric == Metric.OPENING_THREE ||
            metric == Metric.MISSILE_ARMING ||
            metric == Metric.MISSILE_EXPLOSION ||
            metric == Metric.MISSILE_IMPACT
        // Damage and timing figures are compared only when both sides share a damage type.
        if (damageFenced && !sameDamage) return null
        val dpsPerOpFenced = metric == Metric.FLUX_DAMAGE || metric == Metric.DPS_PER_OP
        if (dpsPerOpFenced && !sameDamage) return null
        val projectileMetric = metric == Metric.SPEED ||
            metric == Metric.DAMAGE_PER_SHOT ||
            metric == Metric.AVERAGE_RATE
        // The beam and projectile checks look only at the candidate's beam flag. Once sameElement
        // has passed, that flag matches the reference.
        if (candidate.beam == true && projectileMetric) return null
        if (candidate.beam == false && (metric == Metric.BEAM_UP || metric == Metric.BEAM_DOWN)) return null
        // Burst metrics need more than one shot per burst on both sides; an unknown size counts as
        // 0 and fails.
        if ((metric == Metric.BURST_DAMAGE || metric == Metric.BURST_RATE || metric == Metric.BURST_RECOVERY) &&
            ((candidate.burstSize ?: 0) <= 1 || (reference.burstSize ?: 0) <= 1)
        ) {
            return null
        }
        // Spread decay has no meaning when either side has zero spread across all three spread
        // stats.
        if (metric == Metric.SPREAD_DECAY &&
            (noSpread(candidate) || noSpread(reference))
        ) {
            return null
        }
        // Cycle times are comparable only with equal burst sizes; two null sizes count as equal
        // here.
        if (metric == Metric.CYCLE && candidate.burstSize != reference.burstSize) return null
        val newValue = metricValue(candidate, metric) ?: return null
        val oldValue = metricValue(reference, metric) ?: return null
        // FLUX_DAMAGE is returned even when unchanged. Every other metric must differ beyond
        // direction's tolerance.
        val changed = direction(newValue, oldValue) != 0 || metric == Metric.FLUX_DAMAGE
        return if (changed) Change(metric, oldValue, newValue) else null
    }

    /**
     * Tries the strict comparison first. It retries without cost metrics only when those metrics
     * could be what blocks the mark.
     */
    private fun preferredVerdict(
        candidate: Features,
        reference: Features,
        inSimilarGroup: Boolean,
    ): Result {
        val strict = compare(candidate, reference, inSimilarGroup)
        if (strict.marked) return strict
        // Outcomes other than TRADEOFF and INSUFFICIENT_DATA are final. Removing metrics cannot
        // add an improvement or fix mismatched traits.
        val canOfferHigherCost = strict.status == Status.TRADEOFF ||
            strict.status == Status.INSUFFICIENT_DATA
        if (!canOfferHigherCost) return strict
        val costAllowed = compare(
            candidate = candidate,
            reference = reference,
            inSimilarGroup = inSimilarGroup,
            mode = Mode.ALLOW_COST_INCREASE,
        )
        // Example: the candidate has 10% more range but costs 10 OP against 8. The strict pass is
        // TRADEOFF because of the OP regression. The retry gives POSSIBLE_UPGRADE in
        // ALLOW_COST_INCREASE mode, with opChange showing 8 to 10. If the retry is not marked, the
        // strict result is kept so its regressions stay visible.
        return if (costAllowed.marked) costAllowed else strict
    }

    /**
     * Trait gates run before any metric, in a fixed order. Null traits give INSUFFICIENT_DATA
     * before any inequality is tested, so INCOMPARABLE means every trait is known.
     */
    fun compare(
        candidate: Features,
        reference: Features,
        inSimilarGroup: Boolean,
        mode: Mode = Mode.INCLUDE_COSTS,
    ): Result {
        if (!inSimilarGroup || candidate.id == reference.id) {
            return Result(Status.OUTSIDE_SIMILAR)
        }
        val features = listOf(
            candidate.category to reference.category,
            candidate.type to reference.type,
            candidate.size to reference.size,
            candidate.damage to reference.damage,
            candidate.beam to reference.beam,
            candidate.burstBeam to reference.burstBeam,
            candidate.purePd to reference.purePd,
            candidate.auxiliaryPd to reference.auxiliaryPd,
            candidate.usesAmmo to reference.usesAmmo,
            candidate.mountType to reference.mountType,
            candidate.restrictedMount to reference.restrictedMount,
            candidate.interruptible to reference.interruptible,
        )
        if (features.any { it.first == null || it.second == null }) {
            return Result(Status.INSUFFICIENT_DATA)
        }
        if (features.any { it.first != it.second }) {
            return Result(Status.INCOMPARABLE)
        }
        // Ammo users, missile-type weapons and missile projectiles never receive a verdict here.
        // They only get analysis through preferred. Trait equality is already proven at this
        // point, so checking usesAmmo on the candidate covers both sides.
        if (candidate.usesAmmo == true || candidate.type == "MISSILE" ||
            candidate.missile == true || reference.missile == true
        ) {
            return Result(Status.INSUFFICIENT_DATA)
        }
        // Projectile weapons need a positive damage per shot on both sides before any metric is
        // judged.
        if (candidate.beam == false) {
            val shot = validNumber(candidate.damagePerShot)
            val oldShot = validNumber(reference.damagePerShot)
            if (shot == null || oldShot == null || shot <= 0.0 || oldShot <= 0.0) {
                return Result(Status.INSUFFICIENT_DATA)
            }
        }
        // A weapon counts as burst if it is a burst beam or either side fires more than one shot
        // per burst.
        val burst = candidate.burstBeam == true ||
            (candidate.burstSize ?: 0) > 1 ||
            (reference.burstSize ?: 0) > 1
        // Both burst sizes must be known even for non-burst weapons. Otherwise the result is
        // INSUFFICIENT_DATA.
        val burstKnownOnBoth = candidate.burstSize != null && reference.burstSize != null
        if (burstKnownOnBoth) {
            if (burst) {
                val duration = validNumber(candidate.burstDuration)
                val oldDuration = validNumber(reference.burstDuration)
                if (duration == null || oldDuration == null || duration <= 0.0 || oldDuration <= 0.0) {
                    return Result(Status.INSUFFICIENT_DATA)
                }
                val burstDifference = direction(duration, oldDuration)
                // Burst beams whose burst durations differ beyond tolerance are INCOMPARABLE,
                // because their per-second figures do not line up.
                val durationJudgedByDps = candidate.beam == true
                if (durationJudgedByDps && burstDifference != 0) return Result(Status.INCOMPARABLE)
            }
        } else {
            return Result(Status.INSUFFICIENT_DATA)
        }
        // Spread applicability is judged from the candidate alone. Missing spread values make this
        // false.
        val noSpread = listOf(Metric.MIN_SPREAD, Metric.MAX_SPREAD, Metric.SPREAD_BUILDUP).all {
            candidate.values[it] == 0.0
        }
        val inapplicable = if (noSpread) listOf(Metric.SPREAD_DECAY) else emptyList()
        // The decision set starts from every metric. Analysis-only, inapplicable and, in
        // ALLOW_COST_INCREASE mode, cost metrics are then removed.
        val decisionMetrics = Metric.values().toMutableSet()
        decisionMetrics.removeAll(analysisOnlyMetrics)
        decisionMetrics.removeAll(inapplicable.toSet())
        if (mode == Mode.ALLOW_COST_INCREASE) {
            decisionMetrics.removeAll(costMetrics)
        }
        // Beams lose the projectile-only metrics and projectiles lose the beam charge metrics.
        if (candidate.beam == true) {
            decisionMetrics.remove(Metric.SPEED)
            decisionMetrics.remove(Metric.DAMAGE_PER_SHOT)
            decisionMetrics.remove(Metric.AVERAGE_RATE)
        } else {
            decisionMetrics.remove(Metric.BEAM_UP)
            decisionMetrics.remove(Metric.BEAM_DOWN)
        }
        // Non-burst weapons are judged without burst damage or cycle time.
        if (!burst) {
            decisionMetrics.remove(Metric.BURST_DAMAGE)
            decisionMetrics.remove(Metric.CYCLE)
        }
        // Burst projectile weapons swap CYCLE for BURST_RATE and BURST_RECOVERY. Burst beams keep
        // BURST_DAMAGE and CYCLE and do not use the rate pair.
        if (!burst || candidate.beam == true) {
            decisionMetrics.remove(Metric.BURST_RATE)
            decisionMetrics.remove(Metric.BURST_RECOVERY)
        } else {
            decisionMetrics.remove(Metric.CYCLE)
        }
        val improvements = mutableListOf<Change>()
        val regressions = mutableListOf<Metric>()
        val missing = mutableListOf<Metric>()
        // A metric missing on either side is recorded as missing and is neither an improvement nor
        // a regression.
        decisionMetrics.forEach { metric ->
            val candidateValue = compareValue(candidate, metric)
            val referenceValue = compareValue(reference, metric)
            if (candidateValue == null || referenceValue == null) {
                missing += metric
                return@forEach
            }
            // The sign is flipped for lower-is-better metrics. For example, OP of 10 against 8
            // gives direction 1 times -1, which is a regression.
            val signedDirection = direction(candidateValue, referenceValue) *
                if (metric.higherBetter) 1 else -1
            when {
                signedDirection > 0 -> improvements += Change(
                    metric = metric,
                    reference = referenceValue,
                    candidate = candidateValue,
                )
                signedDirection < 0 -> regressions += metric
            }
        }
        // Priority is regression, then missing, then improvement. One worse stat outweighs any
        // number of better ones, and an INSUFFICIENT_DATA result still carries its improvements.
        val result = when {
            regressions.isNotEmpty() -> Result(
                status = Status.TRADEOFF,
                improvements = improvements,
                regressions = regressions,
                missing = missing,
            )
            missing.isNotEmpty() -> Result(
                status = Status.INSUFFICIENT_DATA,
                improvements = improvements,
                missing = missing,
            )
            improvements.isNotEmpty() -> Result(Status.POSSIBLE_UPGRADE, improvements = improvements)
            else -> Result(Status.NO_ADVANTAGE)
        }
        // OP is read straight from the map, so opChange is filled in both modes whenever both
        // values exist.
        val candidateOp = validNumber(candidate.values[Metric.OP])
        val referenceOp = validNumber(reference.values[Metric.OP])
        // Every cost metric known on both sides is listed whether or not it changed.
        // advantageDirections picks out the lower ones.
        val knownCosts = costMetrics.mapNotNull { metric ->
            val candidateValue = compareValue(candidate, metric)
            val referenceValue = compareValue(reference, metric)
            if (candidateValue == null || referenceValue == null) {
                null
            } else {
                Change(metric, referenceValue, candidateValue)
            }
        }
        val opChange = if (candidateOp != null && referenceOp != null) {
            Change(Metric.OP, referenceOp, candidateOp)
        } else {
            null
        }
        // Cost metrics unreadable on either side. This complements knownCosts, so every cost
        // metric lands in exactly one of the two lists.
        val unknownCosts = costMetrics.filter { metric ->
            compareValue(candidate, metric) == null || compareValue(reference, metric) == null
        }
        return result.copy(
            mode = mode,
            opChange = opChange,
            costs = knownCosts,
            unknownCosts = unknownCosts,
            inapplicable = inapplicable,
        )
    }

    /**
     * Accepts only finite, non-negative values; zero passes, so callers that need a positive value
     * check it themselves.
     */
    private fun validNumber(value: Double?): Double? = value?.takeIf {
        it.isFinite() && it >= 0.0
    }

    /**
     * True only when all three spread stats are exactly zero; a missing value makes it false.
     */
    private fun noSpread(features: Features): Boolean = listOf(
        Metric.MIN_SPREAD,
        Metric.MAX_SPREAD,
        Metric.SPREAD_BUILDUP,
    ).all { features.values[it] == 0.0 }

    /**
     * Returns null for non-ammo weapons, for missing capacity and for unknown regen. It returns
     * true when regen is positive and false when regen is zero.
     */
    private fun ammoMode(features: Features): Boolean? {
        if (features.usesAmmo != true) {
            return null
        }
        val capacity = features.values[Metric.AMMO_CAPACITY]
        if (capacity == null || capacity <= 0.0) {
            return null
        }
        return validNumber(features.values[Metric.AMMO_REGEN])?.let { it > 0.0 }
    }

    /**
     * compare and metricChange both read values through metricValue, so the verdict and the
     * analysis always see the same derived numbers.
     */
    private fun compareValue(features: Features, metric: Metric): Double? =
        metricValue(features, metric)

    /**
     * Derived metrics are computed from stored fields; all others are read from the map. Every
     * result then passes through validNumber.
     */
    private fun metricValue(features: Features, metric: Metric): Double? = when (metric) {
        Metric.DPS_PER_OP -> {
            val ordinance = validNumber(features.values[Metric.OP])
            val damage = validNumber(features.values[Metric.DPS])
            if (ordinance == null || ordinance <= 0.0 || damage == null) {
                null
            } else {
                // For example, 150 DPS at 10 OP gives 15 DPS per OP. Zero OP gives null instead of
                // dividing by zero.
                damage / ordinance
            }
        }
        Metric.OPENING_ONE -> openingDamage(features, 1.0)
        Metric.OPENING_THREE -> openingDamage(features, 3.0)
        Metric.DAMAGE_PER_SHOT -> features.damagePerShot
        Metric.AVERAGE_RATE -> {
            val shot = validNumber(features.damagePerShot)
            val sustained = validNumber(features.values[Metric.SUSTAINED_DPS])
            if (shot == null || shot <= 0.0 || sustained == null) {
                null
            } else {
                // Shots per second: 120 sustained DPS at 40 damage per shot gives 3.0.
                sustained / shot
            }
        }
        Metric.BURST_RATE -> {
            val duration = validNumber(features.burstDuration)
            if (duration == null || duration <= 0.0) {
                null
            } else {
                // Counts the gaps between shots, not the shots. For example, 5 shots over 1.0
                // seconds gives 4 per second. A single-shot burst gives null.
                features.burstSize?.takeIf { it > 1 }?.let { (it - 1) / duration }
            }
        }
        Metric.BURST_RECOVERY -> {
            val refire = validNumber(features.values[Metric.CYCLE])
            val duration = validNumber(features.burstDuration)
            if (refire == null || duration == null) {
                null
            } else {
                // For example, a cycle of 2.0 and a burst of 0.5 give 1.5 seconds of recovery.
                val recovery = refire - duration
                when {
                    // Values no more than 1e-5 below zero are clamped to 0. Larger negative gaps
                    // mean the burst does not fit the cycle and give null.
                    recovery >= -1.0e-5 -> recovery.coerceAtLeast(0.0)
                    else -> null
                }
            }
        }
        else -> features.values[metric]
    }.let(::validNumber)

    /**
     * Models damage dealt in the first `seconds` from the start of firing, for non-beam weapons
     * without ammo that are not missile type. Every unsupported or inconsistent case gives null.
     */
    internal fun openingDamage(features: Features, seconds: Double): Double? {
        if (!seconds.isFinite() || seconds <= 0.0 || features.beam != false ||
            features.usesAmmo != false || features.type == "MISSILE"
        ) {
            return null
        }
        val count = features.burstSize?.takeIf { it > 0 } ?: return null
        val shot = validNumber(features.damagePerShot)?.takeIf { it > 0.0 } ?: return null
        val sustained = validNumber(features.values[Metric.DPS])?.takeIf { it > 0.0 } ?: return null
        val charge = validNumber(features.values[Metric.CHARGE]) ?: return null
        // Bursts with a charge time are not modelled.
        if (count > 1 && charge != 0.0) return null
        // Burst duration is taken as the time from the first shot to the last, so shots are spaced
        // duration over count minus 1 apart.
        val interval = if (count == 1) {
            0.0
        } else {
            validNumber(features.burstDuration)?.takeIf { it > 0.0 } ?: return null
        }
        val cycleDamage = if (count == 1) {
            shot
        } else {
            validNumber(features.values[Metric.BURST_DAMAGE]) ?: return null
        }
        // The stored burst damage must match damage per shot times count within tolerance;
        // otherwise equal shots cannot be assumed.
        val displayedShotTotal = shot * count
        if (!displayedShotTotal.isFinite() ||
            direction(cycleDamage, displayedShotTotal) != 0
        ) {
            return null
        }
        // Cycle length comes from cycle damage over DPS. The burst must fit inside it, and charge
        // plus burst must not exceed it.
        val cycle = cycleDamage / sustained
        if (!cycle.isFinite() || cycle <= 0.0 || interval >= cycle ||
            direction(charge + interval, cycle) > 0
        ) {
            return null
        }
        val available = seconds - charge
        // When charging uses the whole window, nothing has fired yet.
        if (available <= 0.0) return 0.0
        // Example: 50 per shot, 3 shots over 0.4 seconds, 150 burst damage, 100 DPS gives a cycle
        // of 1.5 and spacing of 0.2. For 1 second: no whole cycle, so ceil(1 / 0.2) = 5, capped at
        // 3, gives 150. For 3 seconds: 2 whole cycles with no extra give 300.
        val wholeCycles = floor(available / cycle)
        val extra = available - wholeCycles * cycle
        val partialShots = when {
            extra <= 0.0 -> 0.0
            // For a single shot, any leftover time adds one shot. For example, 200 per shot at 100
            // DPS over 3 seconds gives 1 cycle plus 1 shot, which is 400.
            count == 1 -> 1.0
            else -> ceil(extra / (interval / (count - 1))).coerceAtMost(count.toDouble())
        }
        return ((wholeCycles * count + partialShots) * shot)
            .takeIf { it.isFinite() }
    }

    // Compares with a relative tolerance: 1 if higher, -1 if lower, 0 if equal within tolerance.
    private fun direction(candidate: Double, reference: Double): Int {
        // The tolerance is the larger of an absolute 1e-6 and 1e-5 of the bigger magnitude. For
        // example, 1000 against 1000.005 has a tolerance of 0.01, so they count as equal.
        val tolerance = maxOf(
            1.0e-6,
            maxOf(abs(candidate), abs(reference)) * 1.0e-5,
        )
        return when {
            candidate - reference > tolerance -> 1
            reference - candidate > tolerance -> -1
            else -> 0
        }
    }
}
