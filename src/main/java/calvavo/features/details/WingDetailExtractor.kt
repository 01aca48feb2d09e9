/*
 * Turns a fighter wing spec into a display snapshot of localized rows, sections and annotations,
 * optionally measured against a carrier's modified stats. Every read from the game API is wrapped
 * in runCatching, so a failing or missing value becomes an em dash or is dropped rather than
 * aborting the whole build. Numeric values first pass through extractPositive, which filters them,
 * and then through extractNumber, which formats them as text. extract produces core rows, maneuver
 * and defense sections, one section per fitted weapon, and tag and hint annotations. It adds
 * base-versus-effective comparisons only when a carrier is supplied, and private helpers map tag
 * and hint names to localization keys.
 */
package calvavo.features.details

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.MissileSpecAPI
import java.util.Locale
import kotlin.math.abs
import calvavo.localization.I18n

object WingDetailExtractor {

    /**
     * With carrier null the snapshot still holds every base value, but coreComparisons is empty
     * because there are no modified stats to compare against.
     */
    fun extract(spec: FighterWingSpecAPI, carrier: ShipAPI? = null): WingDetailSnapshot {
        // If the variant is null or its getter throws, hull is also null, so every hull-, engine-
        // and shield-derived row falls back to an em dash.
        val variant = runCatching { spec.variant }.getOrNull()
        val hull = runCatching { variant?.hullSpec }.getOrNull()
        // Roles are matched by enum constant name; an unknown or failing role yields null, which
        // drops it from metadata and shows a dash in the role row.
        val roleKey = when (runCatching { spec.role?.name }.getOrNull()) {
            "FIGHTER" -> "wingRole.fighter"
            "BOMBER" -> "wingRole.bomber"
            "INTERCEPTOR" -> "wingRole.interceptor"
            "SUPPORT" -> "wingRole.support"
            "ASSAULT" -> "wingRole.assault"
            else -> null
        }
        val hullSizeKey = when (runCatching { hull?.hullSize?.name }.getOrNull()) {
            "FIGHTER" -> "wing.details.hullSize.fighter"
            "FRIGATE" -> "wing.details.hullSize.frigate"
            "DESTROYER" -> "wing.details.hullSize.destroyer"
            "CRUISER" -> "wing.details.hullSize.cruiser"
            "CAPITAL_SHIP" -> "wing.details.hullSize.capital_ship"
            else -> null
        }
        val formationKey = when (runCatching { spec.formation?.name }.getOrNull()) {
            "BOX" -> "wing.details.formation.box"
            "CLAW" -> "wing.details.formation.claw"
            "DIAMOND" -> "wing.details.formation.diamond"
            "V" -> "wing.details.formation.v"
            else -> null
        }
        val engine = runCatching { hull?.engineSpec }.getOrNull()
        val shield = runCatching { hull?.shieldSpec }.getOrNull()
        // currentStats is null when no carrier is given, so each multiplier below defaults to 1
        // and each effective value equals its base.
        val currentStats = runCatching { carrier?.mutableStats }.getOrNull()

        // extractPositive keeps zero, so a minCrew of 0 shows as "0" while a missing or negative
        // value shows an em dash.
        val baseCrew = extractPositive { hull?.minCrew }?.let(::extractNumber) ?: "\u2014"
        // Passing null stats gives the unmodified cost; effectiveOp below passes the carrier's
        // stats to get the modified one.
        val baseCurrentOp = extractPositive { spec.getOpCost(null) }
        val baseCurrentRefit = extractPositive { spec.refitTime }
        val baseCurrentRange = extractPositive { spec.range }
        val effectiveOp = extractPositive { spec.getOpCost(currentStats) }
        // The carrier's refit multiplier scales the base refit time, for example 10 seconds times
        // 0.8 gives 8.
        val effectiveRefit = extractPositive {
            baseCurrentRefit?.let { it * (currentStats?.fighterRefitTimeMult?.modifiedValue ?: 1f) }
        }
        val effectiveRange = extractPositive {
            // computeEffective applies the carrier's range modifiers to the base range, and the
            // base range is kept when there is no carrier.
            baseCurrentRange?.let { currentStats?.fighterWingRange?.computeEffective(it) ?: it }
        }
        // Rearm time is a fixed share of the refit time.
        val baseRearm = baseCurrentRefit?.let { it * 0.55f }
        val effectiveRearm = extractPositive {
            baseCurrentRefit?.let { it * 0.55f * (currentStats?.fighterRefitTimeMult?.modifiedValue ?: 1f) }
        }

        // Metadata keeps the order role, formation, hull size, and missing entries are omitted
        // rather than shown as dashes.
        val metadata = listOfNotNull(
            roleKey?.let(I18n::text),
            formationKey?.let(I18n::text),
            hullSizeKey?.let(I18n::text)
        )
        // Each engine value shows an em dash when the engine spec is missing or the value is
        // negative or not finite.
        val maneuverRows = listOf(
            WingDetailRow("wing.details.speed", extractNumber(extractPositive { engine?.maxSpeed })),
            WingDetailRow("wing.details.acceleration", extractNumber(extractPositive { engine?.acceleration })),
            WingDetailRow("wing.details.deceleration", extractNumber(extractPositive { engine?.deceleration })),
            WingDetailRow("wing.details.turnRate", extractNumber(extractPositive { engine?.maxTurnRate })),
            WingDetailRow("wing.details.turnAcceleration", extractNumber(extractPositive { engine?.turnAcceleration }))
        )
        // The list is mutable because shield or phase rows are appended below, depending on the
        // hull.
        val defenseRows = mutableListOf(
            WingDetailRow("wing.details.hitpoints", extractNumber(extractPositive { hull?.hitpoints })),
            WingDetailRow("wing.details.armor", extractNumber(extractPositive { hull?.armorRating })),
            WingDetailRow("wing.details.fluxCapacity", extractNumber(extractPositive { hull?.fluxCapacity })),
            WingDetailRow("wing.details.fluxDissipation", extractNumber(extractPositive { hull?.fluxDissipation }))
        )
        // Without a shield spec, no shield or phase rows are added at all.
        if (shield != null) {
            // A phase hull shows phase cost and upkeep from the shield spec in place of arc,
            // efficiency and upkeep, and a failing isPhase counts as not phase.
            val phase = runCatching { hull?.isPhase ?: false }.getOrDefault(false)
            if (phase) {
                defenseRows.add(
                    WingDetailRow(
                        "wing.details.phaseCost",
                        extractNumber(extractPositive { shield.phaseCost })
                    )
                )
                defenseRows.add(
                    WingDetailRow(
                        "wing.details.phaseUpkeep",
                        extractNumber(extractPositive { shield.phaseUpkeep })
                    )
                )
            } else {
                defenseRows.add(
                    WingDetailRow(
                        "wing.details.shieldArc",
                        extractNumber(extractPositive { shield.arc })
                    )
                )
                defenseRows.add(
                    WingDetailRow(
                        "wing.details.shieldEfficiency",
                        extractNumber(extractPositive { shield.fluxPerDamageAbsorbed })
                    )
                )
                defenseRows.add(
                    WingDetailRow(
                        "wing.details.shieldUpkeep",
                        extractNumber(extractPositive { shield.upkeepCost })
                    )
                )
            }
        }

        // The inner runCatching calls skip only the failing slot, and a slot without a weapon spec
        // is dropped, while a failure of the whole mapping yields no weapon sections; sections
        // follow the order of fittedWeaponSlots.
        val weapons = runCatching {
            (variant?.fittedWeaponSlots ?: emptyList()).mapNotNull { slotId ->
                val weapon = runCatching { variant?.getWeaponSpec(slotId) }.getOrNull()
                    ?: return@mapNotNull null
                val slot = runCatching { variant?.getSlot(slotId) }.getOrNull()
                // A blank or unreadable weapon name falls back to the slot id, so every weapon
                // section has a title.
                val weaponName = runCatching { weapon.weaponName }.getOrNull()
                    ?.takeIf(String::isNotBlank) ?: slotId
                // Angle uses only the finiteness check and not extractPositive, so a negative
                // mount angle such as -45 is shown as "-45" instead of a dash.
                val weaponAngle = runCatching { slot?.angle }.getOrNull()
                    ?.takeIf { it.isFinite() }
                val rows = mutableListOf(
                    WingDetailRow("wing.details.weaponSlot", slotId),
                    WingDetailRow("wing.details.weaponAngle", extractNumber(weaponAngle)),
                    WingDetailRow("wing.details.weaponArc", extractNumber(extractPositive { slot?.arc })),
                    WingDetailRow("wing.details.weaponRange", extractNumber(extractPositive { weapon.maxRange })),
                    WingDetailRow("wing.details.minSpread", extractNumber(extractPositive { weapon.minSpread })),
                    WingDetailRow("wing.details.maxSpread", extractNumber(extractPositive { weapon.maxSpread })),
                    WingDetailRow("wing.details.spreadPerShot", extractNumber(extractPositive { weapon.spreadBuildup })),
                    WingDetailRow("wing.details.spreadDecay", extractNumber(extractPositive { weapon.spreadDecayRate }))
                )
                val projectile = runCatching { weapon.projectileSpec }.getOrNull()
                // Missile rows are added only when the projectile spec is a MissileSpecAPI; other
                // projectile types get just the eight base weapon rows.
                val missile = projectile as? MissileSpecAPI
                if (missile != null) {
                    val missileEngine = runCatching { missile.hullSpec?.engineSpec }.getOrNull()
                    rows.addAll(
                        listOf(
                            WingDetailRow(
                                "wing.details.missileLaunchSpeed",
                                extractNumber(extractPositive { missile.launchSpeed })
                            ),
                            WingDetailRow(
                                "wing.details.missileSpeed",
                                extractNumber(extractPositive { missileEngine?.maxSpeed })
                            ),
                            WingDetailRow(
                                "wing.details.missileAcceleration",
                                extractNumber(extractPositive { missileEngine?.acceleration })
                            ),
                            WingDetailRow(
                                "wing.details.missileDeceleration",
                                extractNumber(extractPositive { missileEngine?.deceleration })
                            ),
                            WingDetailRow(
                                "wing.details.missileTurnRate",
                                extractNumber(extractPositive { missileEngine?.maxTurnRate })
                            ),
                            WingDetailRow(
                                "wing.details.missileTurnAcceleration",
                                extractNumber(extractPositive { missileEngine?.turnAcceleration })
                            ),
                            WingDetailRow(
                                "wing.details.missileHitpoints",
                                extractNumber(extractPositive { missile.hullSpec?.hitpoints })
                            ),
                            WingDetailRow(
                                "wing.details.missileArming",
                                extractNumber(extractPositive { missile.armingTime })
                            ),
                            WingDetailRow(
                                "wing.details.missileFlight",
                                extractNumber(extractPositive { missile.maxFlightTime })
                            )
                        )
                    )
                    // The explosion radius row is added only when the missile has an explosion
                    // spec.
                    val explosion = runCatching { missile.explosionSpec }.getOrNull()
                    if (explosion != null) {
                        rows.add(
                            WingDetailRow(
                                "wing.details.missileExplosion",
                                extractNumber(extractPositive { explosion.radius })
                            )
                        )
                    }
                }
                // The section title is the raw weapon name or slot id and is not passed through
                // I18n.
                WingDetailSection(weaponName, rows)
            }
        }.getOrDefault(emptyList())

        // Annotations come in a fixed order: wing tags sorted, then hull hints in their source
        // order, then hull tags sorted.
        val annotations = mutableListOf<DetailAnnotation>()
        // Sorting keeps the tag order stable between calls no matter how the tag collection
        // iterates.
        val wingTags = runCatching { spec.tags }.getOrNull().orEmpty().sorted()
        wingTags.forEach { tag ->
            val key = wingBehaviorKey(tag)
            // A wing tag with no behavior key stays a plain tag, and its description is null.
            annotations.add(
                DetailAnnotation(
                    rawName = tag,
                    descriptionKey = key,
                    // Trade tags stay plain tags even though they have a description key.
                    group = if (
                        tag.lowercase(Locale.ROOT) in setOf("no_drop", "no_sell", "no_buy") ||
                        key == null
                    ) {
                        DetailAnnotationGroup.TAG
                    } else {
                        DetailAnnotationGroup.AI_BEHAVIOR
                    }
                )
            )
        }
        // Every hull hint goes into the AI behavior group, even one without a description key.
        val hullHints = runCatching { hull?.hints }.getOrNull().orEmpty()
        hullHints.forEach { hint ->
            val hintName = runCatching { hint.name }.getOrNull() ?: return@forEach
            annotations.add(
                DetailAnnotation(
                    rawName = hintName,
                    descriptionKey = hullHintKey(hintName),
                    group = DetailAnnotationGroup.AI_BEHAVIOR
                )
            )
        }
        // Hull tags are always plain tags; only the trade tags get a description key, through
        // hullTagKey.
        val hullTags = runCatching { hull?.tags }.getOrNull().orEmpty().sorted()
        hullTags.forEach { tag ->
            annotations.add(
                DetailAnnotation(
                    rawName = tag,
                    descriptionKey = hullTagKey(tag),
                    group = DetailAnnotationGroup.TAG
                )
            )
        }

        // id becomes an empty string when it is missing or unreadable.
        val id = runCatching { spec.id }.getOrNull().orEmpty()
        // The display name falls back to the id when the wing name is blank or unreadable.
        val name = runCatching { spec.wingName }.getOrNull()?.takeIf(String::isNotBlank)
            ?: runCatching { spec.id }.getOrNull().orEmpty()
        // Core rows show the unmodified spec values; carrier-modified values appear only in the
        // comparisons.
        val coreRows = listOf(
            WingDetailRow("wing.details.role", roleKey?.let(I18n::text) ?: "\u2014"),
            WingDetailRow("wing.details.formation", formationKey?.let(I18n::text) ?: "\u2014"),
            WingDetailRow("wing.details.fighters", extractInteger { spec.numFighters }),
            WingDetailRow("wing.details.op", extractNumber(extractPositive { spec.getOpCost(null) })),
            WingDetailRow("wing.details.refitTime", extractNumber(extractPositive { spec.refitTime })),
            WingDetailRow("wing.details.range", extractNumber(extractPositive { spec.range })),
            WingDetailRow("wing.details.attackRange", extractNumber(extractPositive { spec.attackRunRange })),
            WingDetailRow("wing.details.attackOffset", extractNumber(extractPositive { spec.attackPositionOffset })),
            WingDetailRow("wing.details.tier", extractInteger { spec.tier }),
            WingDetailRow("wing.details.hull", extractText { hull?.hullName }),
            WingDetailRow("wing.details.hullSize", hullSizeKey?.let(I18n::text) ?: "\u2014"),
            WingDetailRow("wing.details.crew", baseCrew)
        )
        // Each comparison is dropped when either its effective or its base value is null.
        val comparisons = if (carrier == null) {
            emptyList()
        } else {
            listOfNotNull(
                extractComparison(
                    "wing.details.op",
                    effectiveOp,
                    baseCurrentOp,
                    ChangeDisplay.ABSOLUTE,
                    BenefitDirection.LOWER
                ),
                extractComparison(
                    "wing.details.refitTime",
                    effectiveRefit,
                    baseCurrentRefit,
                    ChangeDisplay.PERCENT,
                    BenefitDirection.LOWER
                ),
                extractComparison(
                    "wing.details.rearmTime",
                    effectiveRearm,
                    baseRearm,
                    ChangeDisplay.PERCENT,
                    BenefitDirection.LOWER
                ),
                extractComparison(
                    "wing.details.range",
                    effectiveRange,
                    baseCurrentRange,
                    ChangeDisplay.ABSOLUTE,
                    BenefitDirection.HIGHER
                )
            )
        }

        // Maneuver and defense always come first, followed by the weapon sections.
        val sections = listOf(
            WingDetailSection(I18n.text("wing.details.section.maneuver"), maneuverRows),
            WingDetailSection(I18n.text("wing.details.section.defense"), defenseRows)
        ) + weapons

        return WingDetailSnapshot(
            wingId = id,
            title = name,
            metadata = metadata,
            rows = coreRows,
            comparisons = comparisons,
            sections = sections,
            annotations = annotations
        )
    }

    /**
     * Matching ignores case, and Locale.ROOT keeps lowercase independent of the system locale, so
     * a tag such as "AUTO_FIGHTER" maps the same everywhere.
     */
    private fun wingBehaviorKey(name: String): String? = when (name.lowercase(Locale.ROOT)) {
        "wingmen_no_swarm" -> "wing.details.behavior.wingmenNoSwarm"
        "leader_no_swarm" -> "wing.details.behavior.leaderNoSwarm"
        "independent_of_carrier" -> "wing.details.behavior.independentCarrier"
        "rd_force_extra_craft" -> "wing.details.behavior.forceReserveCraft"
        "rd_no_extra_craft" -> "wing.details.behavior.noReserveCraft"
        "attack_at_an_angle" -> "wing.details.behavior.attackAtAngle"
        "rapid_reform" -> "wing.details.behavior.rapidReform"
        "match_leader_facing" -> "wing.details.behavior.matchLeaderFacing"
        "auto_fighter" -> "wing.details.behavior.autoFighter"
        "no_buy" -> "wing.details.behavior.noBuy"
        "no_sell" -> "wing.details.behavior.noSell"
        "no_drop" -> "wing.details.behavior.noDrop"
        else -> null
    }

    /**
     * Hint names must match the enum constant names exactly, with no case folding.
     */
    private fun hullHintKey(name: String): String? = when (name) {
        "ALWAYS_PANIC" -> "wing.details.hint.alwaysPanic"
        "CIVILIAN" -> "wing.details.hint.civilian"
        "PLAY_FIGHTER_OVERLOAD_SOUNDS" -> "wing.details.hint.overloadSounds"
        "NO_NEURAL_LINK" -> "wing.details.hint.noNeuralLink"
        "NO_AUTO_ESCORT" -> "wing.details.hint.noAutoEscort"
        "PHASE" -> "wing.details.hint.phase"
        "HIDE_IN_CODEX" -> "wing.details.hint.hideCodex"
        "NEVER_DODGE_MISSILES" -> "wing.details.hint.neverDodgeMissiles"
        "MISSILE_HARDPOINTS_ROTATE" -> "wing.details.hint.rotatingMissileHardpoints"
        "UNBOARDABLE" -> "wing.details.hint.unboardable"
        "CARRIER" -> "wing.details.hint.carrier"
        "COMBAT" -> "wing.details.hint.combat"
        else -> null
    }

    /**
     * Only the three trade tags get a key, and it is the same key the wing tag lookup gives.
     */
    private fun hullTagKey(name: String): String? = when (name.lowercase(Locale.ROOT)) {
        "no_drop", "no_sell", "no_buy" -> wingBehaviorKey(name)
        else -> null
    }

    /**
     * Values within 0.005 above their truncated integer print as integers, so 12.003 gives "12".
     * The check uses toInt truncation, so 11.998 gives "12.00" and 12.5 gives "12.50"; null gives
     * an em dash.
     */
    private fun extractNumber(value: Float?): String = value?.let {
        if (abs(it - it.toInt()) < 0.005f) {
            it.toInt().toString()
        } else {
            String.format(Locale.ROOT, "%.2f", it)
        }
    } ?: "\u2014"

    /**
     * The result is null for a thrown exception, null, NaN, infinity or a negative value, while
     * zero passes.
     */
    private fun extractPositive(block: () -> Float?): Float? =
        runCatching(block).getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }

    /**
     * Negative integers and failures both show an em dash, and zero is shown as "0".
     */
    private fun extractInteger(block: () -> Int?): String =
        runCatching(block).getOrNull()?.takeIf { it >= 0 }?.toString() ?: "\u2014"

    /**
     * Blank strings are treated like missing ones and shown as an em dash.
     */
    private fun extractText(block: () -> String?): String =
        runCatching(block).getOrNull()?.takeIf(String::isNotBlank) ?: "\u2014"

    private fun extractComparison(
        key: String,
        current: Float?,
        base: Float?,
        display: ChangeDisplay,
        benefit: BenefitDirection
    ): WingDetailComparison? {
        // A comparison needs both sides, so a missing base or effective value drops the whole
        // entry.
        if (current == null || base == null) return null
        // For base 10 and current 8, changeRatio is -0.2 and changeAbsolute is -2. The ratio is
        // null when base is 0, so no division by zero occurs.
        return WingDetailComparison(
            labelKey = key,
            current = extractNumber(current),
            base = extractNumber(base),
            changeRatio = if (base > 0f) (current - base) / base else null,
            changeValue = current - base,
            changeDisplay = display,
            benefit = benefit
        )
    }
}
