/*
 * Makes ValueBorders sorting and tier editing available only when the user setting is on, the mod
 * is enabled and no earlier call has failed. The bridge is built lazily once: it stays null when
 * the mod is disabled, and a constructor exception goes to failure. Every public call checks
 * availability first, runs the bridge inside runCatching and sends any exception to failure.
 * failure sets a flag that is never cleared, which turns both features off for the rest of the
 * process. Callers then get an empty map, false or null.
 */
package calvavo.compatibility

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.WeaponSpecAPI
import java.awt.Color
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog

/** One-shot ValueBorders resolution boundary with independent self-degradation. */
internal object ValueBordersIntegration {
    private var failed = false

    /**
     * The lazy value caches a null result too, so the enabled check runs only once; runCatching
     * keeps the initialiser from throwing.
     */
    private val bridge by lazy {
        runCatching {
            // If the mod manager cannot be read, the mod is treated as disabled, and failure is
            // not called.
            if (runCatching { Global.getSettings().modManager.isModEnabled("ValueBorders") }.getOrDefault(false)) {
                ValueBordersBridge().also {
                    RFDebugLog.diagnostic(
                        feature = "value_borders",
                        panel = null,
                        lifecycle = "value-borders",
                        target = "provider",
                        phase = "resolve",
                        status = "success",
                        reason = "public_members",
                        fields = mapOf("modId" to "ValueBorders"),
                    )
                }
            } else null
        }.onFailure(::failure).getOrNull()
    }

    val sortAvailable: Boolean
        get() = RefitSettings.valueBordersSort && !failed && bridge != null

    val editAvailable: Boolean
        get() = RefitSettings.valueBordersTierEdit && !failed && bridge != null

    private fun failure(error: Throwable) {
        failed = true
        // Both log calls are wrapped, so an error while logging cannot escape failure.
        runCatching { RFDebugLog.error("ValueBorders interoperability disabled until restart", error) }
        runCatching {
            RFDebugLog.diagnostic(
                feature = "value_borders",
                panel = null,
                lifecycle = "value-borders",
                target = "provider",
                phase = "disable",
                status = "failed",
                reason = "provider_failure",
                fields = mapOf("errorType" to error.javaClass.simpleName),
            )
        }
    }

    fun ranks(specs: List<WeaponSpecAPI>): Map<String, Int> {
        if (!sortAvailable) return emptyMap()
        return runCatching {
            // Each weapon is ranked with its baseValue as the price and the WEAPON kind. If
            // weaponIds repeat, the last one wins; if any spec throws, the whole map is dropped.
            specs.associate { it.weaponId to checkNotNull(bridge).rank(it.weaponId, it.baseValue) }
        }.onFailure(::failure).getOrDefault(emptyMap())
    }

    fun adjust(kind: ValueBorderKind, itemId: String, price: Float, direction: Int): Boolean {
        if (!editAvailable) return false
        return runCatching {
            // A false result means the tier was already at the end of IDS, so nothing was written
            // and the attempt is logged as skipped.
            checkNotNull(bridge).adjust(itemId, price, direction, kind).also { changed ->
                RFDebugLog.diagnostic(
                    feature = "value_borders",
                    panel = kind.providerId,
                    lifecycle = "value-borders",
                    target = "tier",
                    phase = "adjust",
                    status = if (changed) "success" else "skipped",
                    reason = if (changed) "provider_readback" else "tier_limit",
                    fields = mapOf(
                        "itemId" to itemId,
                        "itemKind" to kind.providerId,
                        "direction" to direction,
                        "persistence" to "provider_managed_unverified",
                    ),
                )
            }
        }.onFailure(::failure).getOrDefault(false)
    }

    fun targetColor(kind: ValueBorderKind, itemId: String, price: Float, direction: Int): Color? {
        if (!editAvailable) return null
        // A null result can mean the tier was at the end of IDS or that the call failed, which
        // also disables editing.
        return runCatching { checkNotNull(bridge).targetColor(itemId, price, direction, kind) }
            .onFailure(::failure)
            .getOrNull()
    }
}
