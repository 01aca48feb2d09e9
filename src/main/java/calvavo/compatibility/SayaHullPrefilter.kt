/*
 * Filters a list through a provider's acceptance check and returns the input unchanged whenever
 * the provider is absent, has the wrong API version, is unhealthy or misbehaves during the pass.
 * ships binds apply to the installed mod and to SayaHullBridge. apply checks version and health,
 * snapshots the error count and settings, runs accepts on each value, then verifies that nothing
 * changed before it trusts the result. Every outcome is a Result that carries a status, a reason,
 * a call count and the elapsed time for logging.
 */
package calvavo.compatibility

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipHullSpecAPI

internal object SayaHullPrefilter {
    const val MOD_ID = "The Song of Saya"

    interface Provider<T> {
        fun version(): Int
        fun healthy(): Boolean
        fun errors(): Int
        fun settings(): List<Boolean>
        fun accepts(value: T): Boolean
    }

    data class Result<T>(
        val values: List<T>,
        val status: String,
        val reason: String,
        val calls: Int = 0,
        val elapsedNanos: Long = 0L
    ) {
        /**
         * Counts are derived from the caller's input size: for example, input 10 with 7 values
         * accepted gives output 7 and excluded 3.
         */
        fun fields(input: Int): Map<String, Any> = mapOf(
            "status" to status,
            "reason" to reason,
            "input" to input,
            "output" to values.size,
            "excluded" to input - values.size,
            "calls" to calls,
            "elapsedNanos" to elapsedNanos
        )
    }

    fun ships(values: List<ShipHullSpecAPI>, requested: Boolean): Result<ShipHullSpecAPI> = apply(
        values,
        requested,
        { Global.getSettings().modManager.isModEnabled(MOD_ID) },
        { SayaHullBridge() }
    )

    fun <T> apply(
        values: List<T>,
        requested: Boolean,
        enabled: () -> Boolean,
        factory: () -> Provider<T>
    ): Result<T> {
        if (!requested) return Result(values.toList(), "skipped", "disabled")
        val started = System.nanoTime()
        // Declared outside runCatching so that a thrown failure still reports how many accepts
        // calls ran before it.
        var calls = 0
        return runCatching {
            if (!enabled()) {
                return@runCatching Result(values.toList(), "skipped", "not-installed")
            }
            val provider = factory()
            if (provider.version() != 2) {
                return@runCatching fallback(values, calls, started, "unsupported-api")
            }
            if (!provider.healthy()) {
                return@runCatching fallback(values, calls, started, "provider-unhealthy")
            }
            val errors = provider.errors()
            val settings = provider.settings()
            val accepted = ArrayList<T>()
            for (value in values) {
                calls += 1
                if (provider.accepts(value)) accepted += value
            }
            // If the error count moved or health dropped during the loop, some accepts answers may
            // be bad, so the whole filter result is discarded.
            if (provider.errors() != errors || !provider.healthy()) {
                return@runCatching fallback(values, calls, started, "provider-error")
            }
            // Settings that change mid-pass mean values were judged under mixed rules; comparing
            // the two settings snapshots catches this.
            if (provider.settings() != settings) {
                return@runCatching fallback(values, calls, started, "settings-changed")
            }
            // Reading the settings again may itself have put the provider into an error state.
            if (provider.errors() != errors || !provider.healthy()) {
                return@runCatching fallback(values, calls, started, "provider-error")
            }
            Result(
                accepted,
                "success",
                "applied",
                calls,
                System.nanoTime() - started
            )
        }.getOrElse { failure ->
            fallback(
                values,
                calls,
                started,
                "call-failed:${failure.javaClass.simpleName}"
            )
        }
    }

    private fun <T> fallback(
        values: List<T>,
        calls: Int,
        started: Long,
        reason: String
    ): Result<T> = Result(
        values.toList(),
        "fallback",
        reason,
        calls,
        System.nanoTime() - started
    )
}
