/*
 * Validates a JSON list of damage-accounting rules, throwing IllegalArgumentException with a short
 * code on the first fault, and turns each rule's sampled counter readings into per-phase totals.
 * parse builds Rule values, and conflicts reports channels that more than one rule claims. A
 * Counter wraps one rule: baseline seeds the previous reading, sample turns each new reading into
 * a delta summed per phase, fail and close stop it, and snapshot yields a Record. Record.rate
 * divides the FIRING total by the elapsed seconds.
 */
package calvavo.features.targettest

import org.json.JSONArray
import org.json.JSONObject

internal object TargetTestAccountingRules {
    const val PATH = "data/config/calvavo_damage_accounting.json"
    /**
     * parse rejects a file with more rule entries than this before reading any rule.
     */
    const val MAX_RULES = 128

    /**
     * key holds the JSON customDataKey, and requireKey defaults to it; initialValue stands in for
     * a reading until a real one arrives.
     */
    data class Rule(val id: String, val modId: String, val versions: Set<String>,
        val channel: String, val unit: String, val key: String, val fields: List<String>,
        val scale: Double, val requireKey: String = key, val labels: Map<String, String> = emptyMap(),
        val kind: String = "counter", val listenerClasses: Set<String> = emptySet(),
        val reasons: Map<String, String> = emptyMap(), val initialValue: Double? = null,
        val emphasis: String = "warning", val summary: Boolean = false, val pie: Boolean = false,
        val source: String = "custom-data") {
        /**
         * Falls back to the rule id when no label matches.
         */
        fun label(locale: String) = labels.localized(locale) ?: id
        fun reason(locale: String) = reasons.localized(locale)
    }

    data class Loaded(val rules: List<Rule>, val errors: List<String>, val absentProviders: Int = 0)
    /**
     * snapshot picks these in order: CONFLICT, then UNKNOWN when nothing was read, then
     * INCOMPLETE, then OBSERVED.
     */
    enum class Status { OBSERVED, INCOMPLETE, UNKNOWN, CONFLICT }
    data class Record(val rule: Rule, val window: Double?, val tail: Double?,
        val status: Status, val reason: String?, val firstReadingPhase: String? = null,
        val baselineSource: String? = null) {
        /**
         * Only a clean OBSERVED record gives a rate; for example, a window of 300 over 2.5 seconds
         * gives 120, while a negative or non-finite result gives null.
         */
        fun rate(seconds: Float): Double? {
            if (status != Status.OBSERVED || !seconds.isFinite() || seconds <= 0f) return null
            val value = (window ?: return null) / seconds
            return value.takeIf { it.isFinite() && it >= 0.0 }
        }
    }
    // Exact locale first, then its language part, then English.
    private fun Map<String, String>.localized(locale: String): String? {
        // For example, "pt-BR" tries "pt_BR", then "pt", then "en".
        val normalized = locale.replace('-', '_')
        return this[normalized] ?: this[normalized.substringBefore('_')] ?: this["en"]
    }

    fun parse(json: JSONObject): List<Rule> {
        // getInt throws JSONException if schemaVersion is missing, so only version 1 passes.
        require(json.getInt("schemaVersion") == 1) { "schema-version" }
        val rules = json.getJSONArray("rules")
        require(rules.length() <= MAX_RULES) { "rule-limit" }
        return (0 until rules.length()).map {
            val r = rules.getJSONObject(it)
            // Any key outside this set rejects the whole file, not just the rule.
            require(r.keys().asSequence().all { key -> key in setOf("id", "modId", "versions", "channel", "unit", "customDataKey", "fields", "scale", "requireKey", "labels", "kind", "listenerClasses", "reasons", "initialValue", "emphasis", "summary", "pie", "source") }) { "unknown-rule-field" }
            val id = r.text("id"); val modId = r.text("modId"); val channel = r.text("channel")
            // With modId "m", both id and channel must begin with "m:".
            require(id.startsWith("$modId:") && channel.startsWith("$modId:")) { "namespace-required" }
            // The 1..32 limit counts raw entries, so toSet may then drop duplicates.
            val versionsJson = r.getJSONArray("versions"); require(versionsJson.length() in 1..32) { "version-limit" }
            val versions = (0 until versionsJson.length()).map { index ->
                versionsJson.getString(index).also { require(it.isNotBlank() && it.length <= 80) { "Failed requirement." } }
            }.toSet()
            val kind = r.optString("kind", "counter"); require(kind in setOf("counter", "unsupported")) { "rule-kind" }
            val source = r.optString("source", "custom-data"); require(source in setOf("custom-data", "hull-net-loss")) { "rule-source" }
            require(source != "hull-net-loss" || kind == "counter") { "hull-source-requires-counter" }
            val listenersJson = r.optJSONArray("listenerClasses")
            // When present, the list needs 1 to 16 names of up to 240 characters, each starting
            // with a letter, underscore or dollar sign.
            val listeners = listenersJson?.let { values -> require(values.length() in 1..16) { "listener-limit" }; (0 until values.length()).map { index -> values.getString(index).also { name -> require(Regex("[A-Za-z_$][A-Za-z0-9_.$]{0,239}").matches(name)) { "listener-name" } } }.toSet() } ?: emptySet()
            require(kind != "unsupported" || listeners.isNotEmpty()) { "unsupported-match-required" }
            require(source != "hull-net-loss" || listeners.isNotEmpty()) { "hull-source-match-required" }
            // Unsupported rules skip fields entirely; for counters a missing fields array throws.
            val fields = if (kind == "unsupported") JSONArray() else r.getJSONArray("fields")
            require(fields.length() <= 8) { "path-limit" }
            val path = (0 until fields.length()).map { index -> fields.getString(index).also { require(Regex("[A-Za-z_][A-Za-z0-9_]{0,79}").matches(it)) { "field-name" } } }
            val scale = r.optDouble("scale", 1.0); require(scale.isFinite() && scale > 0 && scale <= 1_000_000) { "invalid-scale" }
            // Unsupported rules get a fixed unit and key, so their unit and customDataKey are
            // never read.
            val unit = if (kind == "unsupported") "unavailable" else r.text("unit")
            require(kind == "unsupported" || unit in setOf("damage", "armor-scaled-damage", "resource")) { "unknown-unit" }
            val key = if (kind == "unsupported") "unsupported-interface" else r.text("customDataKey")
            val labels = r.translations("labels", 160, true)
            val requireKey = r.optString("requireKey", key); require(requireKey.isNotBlank() && requireKey.length <= 160) { "require-key" }
            val reasons = r.translations("reasons", 1024, kind == "unsupported")
            val emphasis = r.optString("emphasis", "warning"); require(emphasis in setOf("warning", "critical")) { "invalid-emphasis" }
            val initialValue = if (r.has("initialValue")) {
                // An initial value is allowed only on counters and must stay finite once scaled.
                r.getDouble("initialValue").also { require(kind == "counter" && it.isFinite() && it >= 0.0 && (it * scale).isFinite()) { "invalid-initial-value" } }
            } else null
            val includeInSummary = if (r.has("summary")) r.getBoolean("summary") else false
            require(!includeInSummary || kind == "counter") { "summary-requires-counter" }
            val pie = if (r.has("pie")) r.getBoolean("pie") else false
            require(!pie || (kind == "counter" && unit != "resource")) { "pie-requires-damage-counter" }
            // A hull-net-loss rule must count raw damage with scale 1, start from exactly 0, read
            // no field path, stay out of the pie and carry reasons.
            require(source != "hull-net-loss" || (unit == "damage" && scale == 1.0 && initialValue == 0.0 && !pie && path.isEmpty() && reasons.isNotEmpty())) { "invalid-hull-source" }
            Rule(id, modId, versions, channel, unit, key, path, scale, requireKey, labels,
                kind, listeners, reasons, initialValue, emphasis, includeInSummary, pie, source)
        }
    }

    class Counter(val rule: Rule, private val conflict: Boolean = false) {
        /**
         * A conflicting counter starts with reason "duplicate-authority" and ignores all later
         * input.
         */
        private var previous: Double? = rule.initialValue; private var observed = false; private var incomplete = false; private var reason: String? = if (conflict) "duplicate-authority" else null
        private var window = 0.0; private var tail = 0.0; private var closed = false
        private var firstReadingPhase: String? = null
        private var baselineSource: String? = if (rule.initialValue != null) "rule-initial" else null
        private var hasReadValue = false
        fun baseline(value: Double?) {
            if (closed || conflict) return; val normalized = valid(value)
            // A missing or invalid reading falls back to the rule's initial value, which may
            // itself be null.
            previous = normalized ?: rule.initialValue
            hasReadValue = normalized != null
            baselineSource = when {
                normalized != null -> "observed"
                rule.initialValue != null -> "rule-initial"
                else -> null
            }
            if (normalized != null) {
                observed = true
                firstReadingPhase = firstReadingPhase ?: "PREPARING"
            }
        }
        /**
         * Accepts only finite, non-negative readings whose scaled value stays finite.
         */
        private fun valid(value: Double?) = value?.takeIf { it.isFinite() && it >= 0 && (it * rule.scale).isFinite() }
        // Deltas only count during FIRING (window) and SETTLING (tail).
        fun sample(value: Double?, phase: TargetTestRun.Phase, paused: Boolean = false) {
            if (closed || paused || conflict) return
            val active = phase in setOf(TargetTestRun.Phase.FIRING, TargetTestRun.Phase.SETTLING)
            val normalized = valid(value)
            // The initial value stands in only for a null reading before any real reading; a NaN
            // or negative reading never gets it.
            val sampled = normalized ?: if (value == null && !hasReadValue) rule.initialValue else null
            // Clearing previous makes the next good reading a fresh baseline instead of a delta
            // across the gap; the run is marked incomplete only inside FIRING or SETTLING.
            if (sampled == null) { previous = null; if (active) { incomplete = true; reason = "missing-or-invalid-counter" }; return }
            if (normalized != null) {
                hasReadValue = true
                firstReadingPhase = firstReadingPhase ?: phase.name
            }
            val base = previous; previous = sampled; observed = true
            // With no earlier reading this one only sets the baseline; if it arrives during FIRING
            // or SETTLING, earlier damage is lost.
            if (base == null) {
                baselineSource = if (active) "late-reading" else "prepared-reading"
                if (active) { incomplete = true; reason = "late-baseline" }
                return
            }
            // A drop is treated as a reset: previous already holds the lower value, so counting
            // resumes from there without a negative delta.
            if (sampled < base) { if (active) { incomplete = true; reason = "counter-reset" }; return }
            // For example, base 40, reading 55 and scale 2 add 30 to the total of the current
            // phase.
            val delta = (sampled - base) * rule.scale
            // Outside the counted phases previous still advances, so the first FIRING delta is
            // measured from the last PREPARING reading.
            if (phase !in setOf(TargetTestRun.Phase.FIRING, TargetTestRun.Phase.SETTLING)) return
            val next = (if (phase == TargetTestRun.Phase.FIRING) window else tail) + delta
            // The overflowing sum is not stored, so the total keeps its last finite value.
            if (!next.isFinite()) { incomplete = true; reason = "sum-overflow"; return }
            if (phase == TargetTestRun.Phase.FIRING) window = next else tail = next
        }
        /**
         * Clearing previous forces the next reading to act as a new baseline.
         */
        fun fail(reason: String) { if (!closed) { previous = null; incomplete = true; this.reason = reason } }
        fun close() { closed = true; previous = null }
        /**
         * Totals are null unless some reading was seen and the rule has no conflict.
         */
        fun snapshot() = Record(rule, if (observed && !conflict) window else null, if (observed && !conflict) tail else null,
            if (conflict) Status.CONFLICT else if (!observed) Status.UNKNOWN else if (incomplete) Status.INCOMPLETE else Status.OBSERVED, reason,
            firstReadingPhase, baselineSource)
    }

    /**
     * Rejects blank values and values longer than 160 characters, naming the key in the error.
     */
    private fun JSONObject.text(key: String) = getString(key).also { require(it.isNotBlank() && it.length <= 160) { "invalid-$key" } }
    private fun JSONObject.translations(key: String, maxLength: Int, required: Boolean): Map<String, String> {
        val values = optJSONObject(key); require(!required || values != null) { "missing-$key" }
        // A present translation object must hold 1 to 32 locales.
        if (values == null) return emptyMap(); require(values.length() in 1..32) { "$key-limit" }
        return buildMap {
            values.keys().asSequence().forEach { locale ->
                require(locale.matches(Regex("[A-Za-z]{2,8}([_-][A-Za-z0-9]{2,8})*"))) { "$key-locale" }
                val normalized = locale.replace('-', '_')
                // "pt-BR" and "pt_BR" both normalize to "pt_BR", so listing both is rejected.
                require(!containsKey(normalized)) { "$key-duplicate-locale" }
                put(normalized, values.getString(locale).also { text ->
                    require(text.isNotBlank() && text.length <= maxLength && '\n' !in text && '\r' !in text) { "$key-text" }
                })
            }
            // English is required because localized falls back to "en" last.
            require(containsKey("en")) { "$key-english-required" }
        }
    }
    // Channels shared by several rules, plus channels of rules that share an id.
    fun conflicts(rules: List<Rule>): Set<String> = rules.groupBy { it.channel }.filterValues { it.size > 1 }.keys +
        rules.groupBy { it.id }.filterValues { it.size > 1 }.values.flatten().map { it.channel }
}
