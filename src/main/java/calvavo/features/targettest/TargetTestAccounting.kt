/*
 * Loads damage-accounting rules from a config file in every enabled mod, then turns repeated
 * samples of one target ship into one counter per rule id. Each `sample` call routes each rule by
 * kind: hull-net-loss rules use the caller's loss figure, unsupported rules only mark a failure,
 * and other rules read the ship's custom data through `ModAccountingReader`. The counters, the set
 * of failed readers, the current target and the closed flag persist between calls. `close` stops
 * sampling until `reset` clears everything, while `snapshot` and `diagnostics` can export the
 * records at any time.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier
import com.fs.starfarer.api.combat.listeners.HullDamageAboutToBeTakenListener
import calvavo.game.ui.ModAccountingReader

/** Live per-target reader facet. Reader failures affect only the failed accounting rule. */
internal class TargetTestAccounting(private val loaded: TargetTestAccountingRules.Loaded = load()) {
    /**
     * Insertion-ordered, so snapshot and diagnostics list records in the order each rule first
     * produced a counter.
     */
    private val counters = linkedMapOf<String, TargetTestAccountingRules.Counter>()
    /**
     * A counter whose rule channel is in this set is constructed with true as its second argument.
     */
    private val conflicts = TargetTestAccountingRules.conflicts(loaded.rules)
    private var closed = false
    private var currentTarget: ShipAPI? = null
    /**
     * Rule ids whose reading threw; later samples skip them until reset clears the set.
     */
    private val failedReaders = mutableSetOf<String>()

    fun sample(
        ship: ShipAPI,
        phase: TargetTestRun.Phase,
        baseline: Boolean = false,
        hullNetLoss: Double? = null,
        hullUnknown: Boolean = false,
    ) {
        if (closed || loaded.rules.isEmpty()) return
        // On a new target, non-hull counters are rebaselined to null, while hull-net-loss counters
        // are left as they are.
        if (currentTarget !== ship) {
            counters.values
                .filter { it.rule.source != "hull-net-loss" }
                .forEach { it.baseline(null) }
            currentTarget = ship
        }
        // The listener lookup is lazy, so it runs only once a rule needs it; runCatching stores
        // any failure, and getOrThrow rethrows it inside that rule's try, so only that rule fails.
        val hooks by lazy {
            runCatching {
                (ship.getListeners(DamageTakenModifier::class.java).map { it.javaClass.name } +
                    ship.getListeners(HullDamageAboutToBeTakenListener::class.java).map { it.javaClass.name }).toSet()
            }
        }
        for (rule in loaded.rules) {
            if (rule.id in failedReaders) continue
            try {
                if (rule.source == "hull-net-loss") {
                    // The rule is skipped unless one of its listener classes is attached to the
                    // ship.
                    if (rule.listenerClasses.none { hooks.getOrThrow().contains(it) }) continue
                    val preparing = baseline || phase == TargetTestRun.Phase.PREPARING
                    // Outside preparation, a missing loss figure skips the sample instead of
                    // recording anything.
                    if (!preparing && hullNetLoss == null) continue
                    // A first sample arriving outside preparation is taken as the baseline
                    // and flagged, instead of accepting an arbitrary net loss as zero.
                    val late = rule.id !in counters && !preparing
                    val counter = counters.getOrPut(rule.id) {
                        TargetTestAccountingRules.Counter(rule, rule.channel in conflicts)
                    }
                    // During preparation the baseline is reset to 0.0 on every sample, so later
                    // losses count from zero.
                    if (preparing) counter.baseline(0.0)
                    else if (late) {
                        counter.baseline(hullNetLoss)
                        counter.fail("late-hull-baseline")
                    } else counter.sample(hullNetLoss, phase)
                    // Unknown hull coverage fails the counter even after a valid sample was
                    // recorded.
                    if (hullUnknown) counter.fail("invalid-hull-coverage")
                    continue
                }
                // Unsupported rules never read values; they only produce a failed record when one
                // of their listeners is attached.
                if (rule.kind == "unsupported") {
                    if (rule.listenerClasses.any { hooks.getOrThrow().contains(it) })
                        counters.getOrPut(rule.id) { TargetTestAccountingRules.Counter(rule, rule.channel in conflicts) }
                            .fail("no-reliable-interface")
                    continue
                }
                val data = ship.customData
                // Counting starts only once requireKey appears; after that, a missing key feeds
                // null instead of skipping the rule.
                if (!data.containsKey(rule.requireKey) && rule.id !in counters) continue
                val counter = counters.getOrPut(rule.id) {
                    TargetTestAccountingRules.Counter(rule, rule.channel in conflicts)
                }
                val value = if (data.containsKey(rule.requireKey)) {
                    ModAccountingReader.read(ship.customData, rule.key, rule.fields)
                } else null
                if (baseline) counter.baseline(value) else counter.sample(value, phase)
            } catch (error: Exception) {
                // If the failure came before the counter existed, only failedReaders records it.
                counters[rule.id]?.fail("reader-failed")
                failedReaders += rule.id
            }
        }
    }

    /**
     * Unlike close, this drops all counters and reader failures and allows sampling again.
     */
    fun reset() {
        counters.values.forEach { it.close() }
        counters.clear()
        failedReaders.clear()
        currentTarget = null
        closed = false
    }

    /**
     * Counters stay in the map, so snapshot still returns their records after closing.
     */
    fun close() {
        counters.values.forEach { it.close() }
        closed = true
        currentTarget = null
    }

    fun snapshot(): List<TargetTestAccountingRules.Record> = counters.values.map { it.snapshot() }

    /**
     * The load results come from construction time, the failures and records from the current
     * state.
     */
    fun diagnostics(): Map<String, Any> = mapOf(
        "schemaVersion" to 1,
        "loadedRules" to loaded.rules.size,
        "absentProviders" to loaded.absentProviders,
        "loadErrors" to loaded.errors,
        "readerFailures" to failedReaders.sorted(),
        "records" to snapshot().map { record ->
            mapOf(
                "rule" to record.rule.id,
                "kind" to record.rule.kind,
                "source" to record.rule.source,
                "channel" to record.rule.channel,
                "unit" to record.rule.unit,
                "window" to record.window,
                "tail" to record.tail,
                "quality" to record.status.name,
                "reason" to record.reason,
                "firstReadingPhase" to record.firstReadingPhase,
                "baselineSource" to record.baselineSource,
                "attribution" to "target-total",
                "nativeAdditive" to false,
            )
        },
    )

    companion object {
        // Walks up to eight levels of the cause chain; a path with backslashes still matches
        // because they are turned into slashes first.
        fun isMissingRuleFile(error: Exception): Boolean {
            var throwable: Throwable? = error
            repeat(8) {
                val current = throwable ?: return false
                val text = current.message?.replace('\\', '/')
                // Only the loader's missing-file message for the rule file counts as absent.
                // Any other exception is an explicit load failure.
                if (current is RuntimeException && text != null && text.endsWith("] not found!!!") &&
                    text.substringBeforeLast("] not found!!!")
                        .endsWith("data/config/calvavo_damage_accounting.json")
                ) return true
                throwable = current.cause
            }
            return false
        }

        // Each enabled mod id is passed as the second argument to loadJSON; failures are collected
        // as error strings instead of being thrown.
        fun load(): TargetTestAccountingRules.Loaded {
            val rules = mutableListOf<TargetTestAccountingRules.Rule>()
            val errors = mutableListOf<String>()
            // Without settings, no rules load and no errors are reported.
            val settings = Global.getSettings() ?: return TargetTestAccountingRules.Loaded(emptyList(), emptyList())
            val mods = try {
                settings.modManager?.enabledModsCopy ?: emptyList()
            } catch (error: Exception) {
                return TargetTestAccountingRules.Loaded(emptyList(), listOf("provider-list-failed:${error.javaClass.simpleName}"))
            }
            // Mods whose id or version throws are left out and reported as an error.
            val identities = mods.mapNotNull {
                try {
                    it.id to it.version.toString()
                } catch (error: Exception) {
                    errors += "provider-identity-failed:${error.javaClass.simpleName}"
                    null
                }
            }
            val enabled = identities.toMap()
            var absentProviders = 0
            identities.forEach { (prefix, _) ->
                val json = try {
                    settings.loadJSON("data/config/calvavo_damage_accounting.json", prefix)
                } catch (error: Exception) {
                    if (isMissingRuleFile(error)) {
                        absentProviders += 1
                        return@forEach
                    }
                    errors += "$prefix:load-failed:${error.javaClass.simpleName}:${error.message?.take(100)}"
                    return@forEach
                }
                if (json == null) return@forEach
                try {
                    val parsed = TargetTestAccountingRules.parse(json)
                    // The cap of 128 applies across all providers; for example, with 120 rules
                    // loaded, a file with 10 rules is rejected whole, and the earlier 120 are
                    // kept.
                    require(rules.size + parsed.size <= 128) { "global-rule-limit" }
                    // Only the calvavo file may declare rules for other mods; any other mod
                    // may declare rules only for itself.
                    require(parsed.all { prefix == "calvavo" || prefix == it.modId }) { "foreign-mod-rule" }
                    parsed.forEach { rule ->
                        if (enabled[rule.modId] in rule.versions) rules += rule
                        else if (enabled.containsKey(rule.modId)) errors += "${rule.id}:unsupported-version"
                    }
                } catch (error: Exception) {
                    // Parse errors and failed require checks are reported under the mod's id, with
                    // the message cut to 100 characters.
                    errors += "$prefix:${error.message?.take(100)}"
                }
            }
            return TargetTestAccountingRules.Loaded(rules.toList(), errors.toList(), absentProviders)
        }
    }
}
