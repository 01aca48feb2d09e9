/*
 * Builds a snapshot of a ship's system for a detail panel. The snapshot holds the name, the
 * description, highlighted phrases, and rows that pair a current value with a base value for flux
 * cost, cooldown, charge phases and ammo. extract wraps every game API read in runCatching, so a
 * failing getter gives null for that field instead of aborting. extractValue then discards
 * non-finite and negative numbers. Base flux costs are rebuilt from spec components, with some
 * scaled by hull stats through extractProduct, and extractTotal sums them only when every part is
 * known.
 */
package calvavo.features.details

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.Description

object ShipSystemDetailExtractor {
    fun extract(ship: ShipAPI): ShipSystemDetailSnapshot? {
        // A ship whose system cannot be read gets no snapshot at all; every later read degrades to
        // null on its own.
        val system = runCatching { ship.system }.getOrNull() ?: return null
        val spec = runCatching { system.specAPI }.getOrNull()
        val hull = runCatching { ship.hullSpec }.getOrNull()
        val id = runCatching { system.id }.getOrNull().orEmpty()
        // Falls back from display name to spec name to id and skips blank strings, so the id is
        // used when both names are blank.
        val name = runCatching { system.displayName }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: runCatching<String?> { spec?.name }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: id
        val toggle = runCatching { spec?.isToggle }.getOrNull()
        // Insertion order is kept and survives into fluxComponents. Rate entries scale the spec's
        // base rate by hull dissipation and cap entries scale by flux capacity, so a rate of 0.5
        // with dissipation 300 gives 150.
        val components = linkedMapOf(
            "hull.system.useFixed" to
                extractValue { spec?.fluxPerUse },
            "hull.system.useRate" to
                extractProduct(extractValue { spec?.fluxPerUseBaseRate }) { hull?.fluxDissipation },
            "hull.system.useCap" to
                extractProduct(extractValue { spec?.fluxPerUseBaseCap }) { hull?.fluxCapacity },
            "hull.system.secondFixed" to
                extractValue { spec?.fluxPerSecond },
            "hull.system.secondRate" to
                extractProduct(extractValue { spec?.fluxPerSecondBaseRate }) { hull?.fluxDissipation },
            "hull.system.secondCap" to
                extractProduct(extractValue { spec?.fluxPerSecondBaseCap }) { hull?.fluxCapacity }
        )
        val runtimeActivationFlux = extractValue { system.fluxPerUse }
        val runtimeUpkeepFlux = extractValue { system.fluxPerSecond }
        // Mutable because ammo rows may be appended below and the active row may be removed for
        // toggles.
        val values = mutableListOf(
            ShipSystemDetailValue(
                labelKey = "hull.system.activationFlux",
                current = runtimeActivationFlux,
                base = extractTotal(
                    components,
                    listOf(
                        "hull.system.useFixed",
                        "hull.system.useRate",
                        "hull.system.useCap"
                    )
                ),
                benefit = BenefitDirection.LOWER
            ),
            ShipSystemDetailValue(
                labelKey = "hull.system.upkeepFlux",
                current = runtimeUpkeepFlux,
                base = extractTotal(
                    components,
                    listOf(
                        "hull.system.secondFixed",
                        "hull.system.secondRate",
                        "hull.system.secondCap"
                    )
                ),
                benefit = BenefitDirection.LOWER
            ),
            ShipSystemDetailValue(
                labelKey = "hull.system.cooldown",
                current = extractValue { system.cooldown },
                base = extractValue { spec?.getCooldown(null) },
                benefit = BenefitDirection.LOWER
            ),
            ShipSystemDetailValue(
                labelKey = "hull.system.chargeUp",
                current = extractValue { system.chargeUpDur },
                base = extractValue { spec?.`in` }
            ),
            ShipSystemDetailValue(
                labelKey = "hull.system.active",
                current = extractValue { system.chargeActiveDur },
                base = extractValue { spec?.active }
            ),
            ShipSystemDetailValue(
                labelKey = "hull.system.chargeDown",
                current = extractValue { system.chargeDownDur },
                base = extractValue { spec?.out }
            )
        )
        // A missing spec or a failed call counts as not using ammo.
        val usesAmmo = runCatching { spec?.usesAmmo() }.getOrNull() == true
        if (usesAmmo) {
            // Int.MAX_VALUE is turned into null here, so it never appears as a numeric use count.
            values += ShipSystemDetailValue(
                labelKey = "hull.system.maxUses",
                current = extractValue { system.maxAmmo.takeIf { it != Int.MAX_VALUE }?.toFloat() },
                base = extractValue {
                    spec?.getMaxUses(null)?.takeIf { it != Int.MAX_VALUE }?.toFloat()
                },
                benefit = BenefitDirection.HIGHER
            )
            values += ShipSystemDetailValue(
                labelKey = "hull.system.regen",
                current = extractValue { system.ammoPerSecond },
                base = extractValue { spec?.getRegen(null) },
                benefit = BenefitDirection.HIGHER
            )
        }
        // Toggle systems have no fixed active duration, so that row is dropped.
        if (toggle == true) {
            values.removeAll { it.labelKey == "hull.system.active" }
        }
        // A blank id skips the settings lookup entirely and leaves the description null.
        val nativeDescription = id.takeIf { it.isNotBlank() }
            ?.let {
                runCatching {
                    Global.getSettings().getDescription(it, Description.Type.SHIP_SYSTEM)
                }.getOrNull()
            }
        val description = runCatching { nativeDescription?.text1 }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        // text4 is split on '|', trimmed and deduplicated, and only phrases found inside the
        // description are kept. For example, "10%| 5 seconds |10%" against a description
        // containing both gives ["10%", "5 seconds"]. A null description always yields an empty
        // list.
        val highlights = runCatching { nativeDescription?.text4 }
            .getOrNull()
            .orEmpty()
            .split('|')
            .map(String::trim)
            .filter { it.isNotEmpty() && description?.contains(it) == true }
            .distinct()
        // specAvailable is false only when the spec read failed, so every base value is null in
        // that case.
        return ShipSystemDetailSnapshot(
            id = id,
            title = name,
            description = description,
            descriptionHighlights = highlights,
            values = values.toList(),
            fluxComponents = components.toMap(),
            specAvailable = spec != null,
            toggle = toggle
        )
    }

    // Failed reads, non-finite and negative values all become null.
    private fun extractValue(read: () -> Float?): Float? =
        runCatching { read() }.getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }

    /**
     * A zero left side returns 0 without reading the hull, so a missing hull cannot hide a zero
     * component. Otherwise a left side of 0.1 times a capacity of 1000 gives 100, and a null right
     * side gives null.
     */
    private fun extractProduct(a: Float?, read: () -> Float?): Float? {
        val left = a ?: return null
        if (left == 0f) return 0f
        return extractValue { read()?.let { right -> left * right } }
    }

    /**
     * All-or-nothing: one null component makes the total null rather than a partial sum. The sum
     * is taken in Double, then checked again by extractValue, so 50 + 150 + 0 gives 200.
     */
    private fun extractTotal(components: LinkedHashMap<String, Float?>, keys: List<String>): Float? {
        val values = keys.map(components::get)
        return values
            .all { it != null }
            .takeIf { it }
            ?.let { extractValue { values.sumOf { value -> value!!.toDouble() }.toFloat() } }
    }
}
