/*
 * Turns a ShipAPI into a HullDetailSnapshot made of identity fields and three sections of stat
 * rows. Each row compares a modified value with its hull-spec or unmodified value. Every game
 * getter is wrapped in runCatching, so a throwing or missing getter gives an empty string, a
 * dropped tag or a null row value instead of an exception. extract gathers raw numbers through
 * finiteValue and hands each current/base pair to row, which derives the ratio and delta.
 * Ship-system details come last, from ShipSystemDetailExtractor. The object holds no state, so
 * calls need no particular order.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipAPI
import calvavo.localization.GameLabels
import kotlin.math.abs

object HullDetailExtractor {
    fun extract(ship: ShipAPI): HullDetailSnapshot {
        // The spec and stats are read once here. If either is null, every row that depends on it
        // carries null values instead of failing.
        val spec = runCatching { ship.hullSpec }.getOrNull()
        val stats = runCatching { ship.mutableStats }.getOrNull()
        // A missing or throwing id becomes an empty string.
        val fleetMemberId = runCatching { ship.fleetMemberId }.getOrNull() ?: ""
        // A blank ship name falls back to the spec's name with designation. If that is also
        // unavailable, the result is an empty string, never null.
        val displayName = runCatching { ship.name }.getOrNull().orEmpty().ifBlank {
            runCatching { spec?.nameWithDesignationWithDashClass }.getOrNull().orEmpty()
        }
        // The hull size enum name is mapped through GameLabels.hullSize. The result is null if the
        // hull size or the lookup fails.
        val hullSize = runCatching { ship.hullSize?.name?.let(GameLabels::hullSize) }.getOrNull()
        // A blank manufacturer becomes null, so listOfNotNull in the snapshot drops it from the
        // tags.
        val manufacturer = runCatching { spec?.manufacturer }.getOrNull()?.takeIf { it.isNotBlank() }
        // Movement rows compare the modified and base values of the same mutable stat, so base
        // here comes from stats, not the spec. The zero-flux threshold is multiplied by 100 on
        // both sides to show the flux-level fraction as a percentage: 0.02 becomes 2. It is the
        // one movement row marked BenefitDirection.LOWER.
        val movement = listOf(
            row(
                key = "hull.details.speed",
                current = finiteValue { stats?.maxSpeed?.modifiedValue },
                base = finiteValue { stats?.maxSpeed?.baseValue },
                display = ChangeDisplay.ABSOLUTE,
                benefit = BenefitDirection.HIGHER,
            ),
            row(
                key = "hull.details.acceleration",
                current = finiteValue { stats?.acceleration?.modifiedValue },
                base = finiteValue { stats?.acceleration?.baseValue },
                display = ChangeDisplay.PERCENT,
                benefit = BenefitDirection.HIGHER,
            ),
            row(
                key = "hull.details.deceleration",
                current = finiteValue { stats?.deceleration?.modifiedValue },
                base = finiteValue { stats?.deceleration?.baseValue },
                display = ChangeDisplay.PERCENT,
                benefit = BenefitDirection.HIGHER,
            ),
            row(
                key = "hull.details.turnRate",
                current = finiteValue { stats?.maxTurnRate?.modifiedValue },
                base = finiteValue { stats?.maxTurnRate?.baseValue },
                display = ChangeDisplay.PERCENT,
                benefit = BenefitDirection.HIGHER,
            ),
            row(
                key = "hull.details.turnAcceleration",
                current = finiteValue { stats?.turnAcceleration?.modifiedValue },
                base = finiteValue { stats?.turnAcceleration?.baseValue },
                display = ChangeDisplay.PERCENT,
                benefit = BenefitDirection.HIGHER,
            ),
            row(
                key = "hull.details.zeroFluxBoost",
                current = finiteValue { stats?.zeroFluxSpeedBoost?.modifiedValue },
                base = finiteValue { stats?.zeroFluxSpeedBoost?.baseValue },
                display = ChangeDisplay.ABSOLUTE,
                benefit = BenefitDirection.HIGHER,
            ),
            row(
                key = "hull.details.zeroFluxThreshold",
                current = finiteValue { stats?.zeroFluxMinimumFluxLevel?.modifiedValue?.times(100f) },
                base = finiteValue { stats?.zeroFluxMinimumFluxLevel?.baseValue?.times(100f) },
                display = ChangeDisplay.ABSOLUTE,
                benefit = BenefitDirection.LOWER,
            ),
        )
        // buildList is used because the shield rows are conditional. The four core rows always
        // come first, in fixed order.
        val durability = buildList {
            add(
                row(
                    key = "hull.details.hitpoints",
                    current = finiteValue { ship.maxHitpoints },
                    base = finiteValue { spec?.hitpoints },
                    display = ChangeDisplay.ABSOLUTE,
                    benefit = BenefitDirection.HIGHER,
                ),
            )
            // Current armor applies the stats' effective armor bonus to the spec armor rating. It
            // is null when either the stats or the spec is missing.
            add(
                row(
                    key = "hull.details.armor",
                    current = finiteValue { stats?.effectiveArmorBonus?.let { bonus -> spec?.let { bonus.computeEffective(it.armorRating) } } },
                    base = finiteValue { spec?.armorRating },
                    display = ChangeDisplay.ABSOLUTE,
                    benefit = BenefitDirection.HIGHER,
                ),
            )
            add(
                row(
                    key = "hull.details.fluxCapacity",
                    current = finiteValue { stats?.fluxCapacity?.modifiedValue },
                    base = finiteValue { spec?.fluxCapacity },
                    display = ChangeDisplay.ABSOLUTE,
                    benefit = BenefitDirection.HIGHER,
                ),
            )
            add(
                row(
                    key = "hull.details.fluxDissipation",
                    current = finiteValue { stats?.fluxDissipation?.modifiedValue },
                    base = finiteValue { spec?.fluxDissipation },
                    display = ChangeDisplay.ABSOLUTE,
                    benefit = BenefitDirection.HIGHER,
                ),
            )
            // A throwing shieldSpec getter is treated the same as having no shield.
            val shield = runCatching { spec?.shieldSpec }.getOrDefault(null)
            // Shieldless hulls get no shield rows at all, rather than rows with null values, so
            // durability then has exactly four rows.
            if (shield != null) {
                // Current efficiency scales the spec's flux per damage absorbed by the
                // damage-taken multiplier. For example, 0.8 × 0.9 = 0.72, which row turns into a
                // ratio of -0.1.
                add(
                    row(
                        key = "hull.details.shieldEfficiency",
                        current = finiteValue { stats?.shieldDamageTakenMult?.let { shield.fluxPerDamageAbsorbed * it.modifiedValue } },
                        base = finiteValue { shield.fluxPerDamageAbsorbed },
                        display = ChangeDisplay.PERCENT,
                        benefit = BenefitDirection.LOWER,
                    ),
                )
                // Upkeep is built the same way: the spec's upkeep cost times the stats multiplier.
                add(
                    row(
                        key = "hull.details.shieldUpkeep",
                        current = finiteValue { stats?.shieldUpkeepMult?.let { shield.upkeepCost * it.modifiedValue } },
                        base = finiteValue { shield.upkeepCost },
                        display = ChangeDisplay.PERCENT,
                        benefit = BenefitDirection.LOWER,
                    ),
                )
                // Arc applies the shield arc bonus to the spec arc.
                add(
                    row(
                        key = "hull.details.shieldArc",
                        current = finiteValue { stats?.shieldArcBonus?.computeEffective(shield.arc) },
                        base = finiteValue { shield.arc },
                        display = ChangeDisplay.ABSOLUTE,
                        benefit = BenefitDirection.HIGHER,
                    ),
                )
            }
        }
        // Deployment reads the fleet member's modified and unmodified costs, so a ship with no
        // fleet member gets null for both. CR loss compares the rate computed against these stats
        // with the spec's plain rate.
        val logistics = listOf(
            row(
                key = "hull.details.deployment",
                current = finiteValue { ship.fleetMember?.deploymentPointsCost },
                base = finiteValue { ship.fleetMember?.unmodifiedDeploymentPointsCost },
                display = ChangeDisplay.ABSOLUTE,
                benefit = BenefitDirection.LOWER,
            ),
            row(
                key = "hull.details.suppliesMonth",
                current = finiteValue { stats?.suppliesPerMonth?.modifiedValue },
                base = finiteValue { spec?.suppliesPerMonth },
                display = ChangeDisplay.ABSOLUTE,
                benefit = BenefitDirection.LOWER,
            ),
            row(
                key = "hull.details.recovery",
                current = finiteValue { stats?.suppliesToRecover?.modifiedValue },
                base = finiteValue { spec?.suppliesToRecover },
                display = ChangeDisplay.ABSOLUTE,
                benefit = BenefitDirection.LOWER,
            ),
            row(
                key = "hull.details.crLoss",
                current = finiteValue { spec?.getCRLossPerSecond(stats) },
                base = finiteValue { spec?.crLossPerSecond },
                display = ChangeDisplay.PERCENT,
                benefit = BenefitDirection.LOWER,
            ),
        )
        // Section keys and their order are fixed: movement, durability, then logistics. The
        // ship-system details are appended after them.
        return HullDetailSnapshot(
            fleetMemberId,
            displayName,
            listOfNotNull(hullSize, manufacturer),
            listOf(
                HullDetailSection("hull.details.section.movement", movement),
                HullDetailSection("hull.details.section.durability", durability),
                HullDetailSection("hull.details.section.logistics", logistics),
            ),
            ShipSystemDetailExtractor.extract(ship),
        )
    }

    /**
     * Builds one row: it formats both values, derives the change figures and passes display and
     * benefit through unchanged. DetailValueFormat.number receives null whenever a value is
     * missing.
     */
    private fun row(
        key: String,
        current: Float?,
        base: Float?,
        display: ChangeDisplay,
        benefit: BenefitDirection,
    ): HullDetailRow {
        // Ratio is the fractional change from base: current 120 with base 100 gives 0.2. It stays
        // null when base is 0 to avoid dividing by zero; finiteValue has already removed negative
        // values.
        val ratio = if (current != null && base != null && base > 0f) (current - base) / base else null
        // Delta needs only both values to be present. So a base of 0 with current 15 gives delta
        // 15 and ratio null.
        val delta = if (current != null && base != null) current - base else null
        return HullDetailRow(
            key,
            DetailValueFormat.number(current),
            DetailValueFormat.number(base),
            ratio,
            delta,
            display,
            benefit,
        )
    }

    // Null when the getter throws or yields a non-finite or negative value.
    private fun finiteValue(block: () -> Float?): Float? = runCatching(block).getOrNull()?.takeIf { it.isFinite() && abs(it) <= Float.MAX_VALUE && it >= 0f }
}
