/*
 * Decides which weapons can be fired at the target platform fixture and builds a TargetTestSample
 * for each one, with settling windows derived from the weapon's flight time. Weapon ids and flight
 * times are read once from the merged weapon_data.csv and cached until reset is called, and
 * sample, catalog and validate all rely on that cache. When the owned-weapons-only setting is on
 * during the campaign, laboratoryCatalog narrows the catalog to ids found in the player's cargo,
 * fleet, market storage and the market being visited. Failures on single entries or submarkets are
 * collected and logged instead of thrown.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CargoAPI
import com.fs.starfarer.api.campaign.CoreUIAPI
import com.fs.starfarer.api.campaign.SubmarketPlugin
import com.fs.starfarer.api.campaign.econ.MarketAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import kotlin.math.abs
import kotlin.math.max

internal object TargetTestWeapons {
    /**
     * These types get a 60 s settling floor for projectiles instead of 15 s.
     */
    val mixedTypes = setOf(WeaponAPI.WeaponType.HYBRID, WeaponAPI.WeaponType.SYNERGY,
        WeaponAPI.WeaponType.COMPOSITE, WeaponAPI.WeaponType.UNIVERSAL)

    /**
     * Both the weapon type and its mount type must be in this set for a weapon to be sampled.
     */
    val supportedTypes = mixedTypes + setOf(
        WeaponAPI.WeaponType.BALLISTIC, WeaponAPI.WeaponType.ENERGY, WeaponAPI.WeaponType.MISSILE)

    const val FIXTURE = "calvavo_target_platform"

    private var loadedIds: Set<String>? = null

    /**
     * Filled only as a side effect of ids(), so it stays empty until the id set has been loaded.
     */
    private var flightTimes: Map<String, Float> = emptyMap()

    /**
     * Clears the cached weapon ids and flight times so they are read again on next use.
     */
    fun reset() {
        loadedIds = null
        flightTimes = emptyMap()
    }

    private fun ids(): Set<String> =
        loadedIds ?: run {
            // Rows are merged across mods by their "id" column.
            val rows = Global.getSettings().getMergedSpreadsheetData("id", "data/weapons/weapon_data.csv")
            // Every row gets an entry, with 0 for a missing flight time, while blank and "#" ids
            // are dropped only from the id set below.
            flightTimes = (0 until rows.length()).mapNotNull { index ->
                    rows.optJSONObject(index)
                }.associate { it.optString("id") to it.optDouble("flight time", 0.0).toFloat() }
            (0 until rows.length()).mapNotNull { index ->
                rows.optJSONObject(index)?.optString("id")
            }.filter { it.isNotBlank() && !it.startsWith("#") }.toSet()
                .also { loadedIds = it }
        }

    /**
     * Default arguments are evaluated left to right, so ids() runs and fills flightTimes before
     * the flight time default is looked up.
     */
    fun sample(spec: WeaponSpecAPI, loaded: Set<String> = ids(),
               flightTime: Float = flightTimes[spec.weaponId] ?: 0f): TargetTestSample? {
        // Returns null for ids not in the csv, for unsupported weapon or mount types, and for
        // SYSTEM weapons.
        if (spec.weaponId !in loaded || spec.type !in supportedTypes ||
            (spec.mountType ?: spec.type) !in supportedTypes || spec.aiHints?.contains(WeaponAPI.AIHints.SYSTEM) == true)
            return null
        val size = spec.size ?: return null
        // The beam check comes first, so a beam of missile type is treated as BEAM.
        val kind = when {
            spec.isBeam -> TargetTestSample.Kind.BEAM
            spec.type == WeaponAPI.WeaponType.MISSILE -> TargetTestSample.Kind.MISSILE
            else -> TargetTestSample.Kind.PROJECTILE
        }
        // Flight times above 120 s get a fixed 10 s settling window; otherwise the settling window
        // covers the flight time plus 5 s, never below the per-kind floor and capped at 120 s.
        val finiteFlightTime = abs(flightTime) <= Float.MAX_VALUE
        // NaN also counts as not finite here, because abs(NaN) <= MAX_VALUE is false. For example,
        // a projectile with a 20 s flight gets max(15, 25) = 25 s, a missile with an 8 s flight
        // gets 60 s, and a 200 s flight gets 10 s for both bounds.
        val boundedTail = finiteFlightTime && flightTime > 120f
        val minimumSettlingSeconds = if (boundedTail) 10f else 3f
        val maximumSettlingSeconds = when {
            boundedTail -> 10f
            kind == TargetTestSample.Kind.MISSILE -> max(60f, if (finiteFlightTime) flightTime + 5f else 60f)
            kind == TargetTestSample.Kind.BEAM -> 10f
            else -> {
                val floor = if (spec.type in mixedTypes) 60f else 15f
                max(floor, if (finiteFlightTime) flightTime + 5f else 15f)
            }
        }.coerceAtMost(120f)
        // The slot id comes from the size name, such as TEST_SMALL, and the mod id is empty when
        // the spec has no source mod.
        return TargetTestSample(
            spec.weaponId, FIXTURE, "TEST_${size.name}", kind,
            minimumSettlingSeconds = minimumSettlingSeconds, maximumSettlingSeconds = maximumSettlingSeconds,
            boundedTail = boundedTail, weaponSource = spec.sourceMod?.id ?: "",
            nativePointDefense = spec.aiHints?.any {
                it in setOf(WeaponAPI.AIHints.PD, WeaponAPI.AIHints.PD_ONLY, WeaponAPI.AIHints.PD_ALSO)
            } == true)
    }

    fun catalog(): List<WeaponSpecAPI> {
        val failures = mutableListOf<String>()
        // Ids are sorted, so catalog order is alphabetical. A thrown lookup or a null spec (via
        // !!) is recorded as a failure, while specs that sample rejects are dropped without
        // logging.
        val catalog = ids().sorted().mapNotNull { id ->
            runCatching { Global.getSettings().getWeaponSpec(id).takeIf { sample(it!!) != null } }
                .onFailure { failures.add("$id:${it.javaClass.simpleName}") }
                .getOrNull()
        }
        if (failures.isNotEmpty()) {
            RFDebugLog.event("target-test", "catalog-invalid-entries", mapOf(
                "kind" to "WEAPON", "reasons" to failures))
        }
        return catalog
    }

    /**
     * A null id or any exception during lookup or sampling yields null.
     */
    fun sample(id: String?): TargetTestSample? = id?.let {
        runCatching { sample(Global.getSettings().getWeaponSpec(it)) }.getOrNull()
    }

    fun validate(sample: TargetTestSample) {
        val actual = sample(sample.weaponId) ?: error("weapon_not_supported:${sample.weaponId}")
        // The timing fields are ignored, so a changed flight time still passes, but a change in
        // kind, slot, source mod or point-defense flag fails.
        check(matchesSpecification(actual, sample)) { "target_test_spec_changed:${sample.weaponId}" }
    }

    /**
     * Copies the planned sample with the actual timing fields, then uses equality, so only the
     * remaining fields are compared.
     */
    internal fun matchesSpecification(actual: TargetTestSample, planned: TargetTestSample): Boolean =
        actual == planned.copy(
            firingSeconds = actual.firingSeconds,
            minimumSettlingSeconds = actual.minimumSettlingSeconds,
            maximumSettlingSeconds = actual.maximumSettlingSeconds,
            boundedTail = actual.boundedTail,
            observeTail = actual.observeTail)

    /**
     * Empty stacks are skipped, and weapons fitted on mothballed ships in the cargo also count as
     * owned.
     */
    internal fun ownedCargoWeapons(cargo: CargoAPI): Set<String> =
        cargo.weapons.filter { it.count > 0 }.mapTo(mutableSetOf()) { it.item as String }.apply {
            cargo.mothballedShips?.membersListCopy?.forEach { member ->
                member.variant.fittedWeaponSlots.forEach { slot ->
                    member.variant.getWeaponId(slot)?.let(::add)
                }
            }
        }

    internal fun ownedCargoWings(cargo: CargoAPI): Set<String> =
        cargo.fighters.filter { it.count > 0 }.mapTo(mutableSetOf()) { it.item as String }.apply {
            cargo.mothballedShips?.membersListCopy?.forEach { member ->
                addAll(member.variant.wings.filter(String::isNotBlank))
            }
        }

    internal fun currentMarketWeapons(market: MarketAPI?, core: CoreUIAPI? = null): Set<String> =
        currentMarketItems(market, core, wings = false)

    /**
     * With no core every submarket is read, and otherwise only enabled ones are read. Stacks the
     * player may not buy are left out. The set holds wing ids when wings is true.
     */
    internal fun currentMarketItems(market: MarketAPI?, core: CoreUIAPI? = null, wings: Boolean): Set<String> {
        val weapons = mutableSetOf<String>()
        val failures = mutableListOf<String>()
        val submarkets = market?.submarketsCopy.orEmpty()
        submarkets.forEach { submarket ->
            runCatching {
                val plugin = submarket.plugin
                if (core == null || plugin.isEnabled(core)) submarket.cargo.stacksCopy
                    .filter { (if (wings) it.isFighterWingStack else it.isWeaponStack) &&
                        it.size > 0f && !submarket.isIllegalOnSubmarket(it, SubmarketPlugin.TransferAction.PLAYER_BUY) }
                    .forEach { weapons.add(if (wings) it.fighterWingSpecIfWing.id else it.weaponSpecIfWeapon.weaponId) }
            }.onFailure { failures.add(it.javaClass.simpleName) }
        }
        // Logged on every call, including when the market is null and the result is empty.
        RFDebugLog.event("target-test", "market-weapon-inventory", mapOf(
            "submarkets" to market?.submarketsCopy.orEmpty().size, "weapons" to weapons.size,
            "coreContext" to (core != null), "itemKind" to if (wings) "wing" else "weapon",
            "failures" to failures))
        return weapons
    }

    fun laboratoryCatalog(): List<WeaponSpecAPI> {
        val catalog = catalog()
        val available = availableIds(wings = false)
        // A null availability set means no restriction, so the whole catalog is kept.
        val scoped = catalog.filter { available == null || it.weaponId in available }
        RFDebugLog.event("target-test", "laboratory-scope", mapOf(
            "scope" to if (available == null) "ALL" else "AVAILABLE",
            "supportedTypes" to catalog.groupingBy { it.type.name }.eachCount(),
            "availableTypes" to scoped.groupingBy { it.type.name }.eachCount(),
            "availableMissileIds" to scoped.filter { it.type == WeaponAPI.WeaponType.MISSILE }
                .map { it.weaponId }))
        return scoped
    }

    internal fun availableIds(wings: Boolean): Set<String>? {
        // Null tells callers to leave the list unrestricted, whether the setting is off or no
        // campaign is running.
        if (!RefitSettings.targetTestOwnedWeaponsOnly || Global.getCurrentState() != GameState.CAMPAIGN) return null
        val sector = Global.getSector() ?: return null
        return mutableSetOf<String>().apply {
            // A local helper that adds owned items from one cargo into the set being built.
            fun cargo(cargo: CargoAPI) = addAll(if (wings) ownedCargoWings(cargo) else ownedCargoWeapons(cargo))
            cargo(sector.playerFleet.cargo)
            sector.playerFleet.fleetData.membersListCopy.forEach { member ->
                if (wings) addAll(member.variant.wings.filter(String::isNotBlank)) else
                    member.variant.fittedWeaponSlots.forEach { slot ->
                        member.variant.getWeaponId(slot)?.let(::add)
                    }
            }
            // Only each market's "storage" submarket is counted.
            sector.economy.marketsCopy.forEach { market ->
                market.getSubmarket("storage")?.cargo?.let(::cargo)
            }
            // Adds items from the market the player is currently interacting with, with no core,
            // so disabled submarkets are included as well.
            addAll(currentMarketItems(
                sector.campaignUI.currentInteractionDialog?.interactionTarget?.market, wings = wings))
        }
    }

    /**
     * Checks that the sample is still supported and that the weapon fits the test slot of the
     * fixture variant.
     */
    fun validateInstallation(sample: TargetTestSample) {
        validate(sample)
        // The slot is looked up on the fixture variant, and a missing slot fails before the fit
        // check.
        val slot = Global.getSettings().getVariant(sample.variantId).getSlot(sample.slotId)
            ?: error("test_slot_missing:${sample.slotId}")
        check(slot.weaponFits(Global.getSettings().getWeaponSpec(sample.weaponId))) {
            "test_weapon_does_not_fit:${sample.weaponId}:${sample.slotId}"
        }
    }
}
