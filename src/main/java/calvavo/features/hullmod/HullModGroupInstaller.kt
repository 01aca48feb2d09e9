/*
 * Installs a batch of hull mod ids one at a time through caller-supplied callbacks and reports
 * what happened. Each callback covers one job: the context check, the installed-state check, the
 * eligibility check or the install itself. Ids are deduplicated and sorted by a shared eligibility
 * check. hasInstallable uses that check to decide whether the button has anything to do, while run
 * walks the ids in the same order, installing ready ones and collecting skipped ones. A changed
 * context or a thrown callback stops the walk and is recorded in Result. Small helpers size and
 * place the button.
 */
package calvavo.features.hullmod

import kotlin.math.abs

/**
 * Pure batch service for the native group-install button.
 */
internal object HullModGroupInstaller {
    private enum class Eligibility {
        READY,
        INSTALLED,
        UNAVAILABLE,
        BLOCKED,
        STATE_FAILED,
        ELIGIBILITY_FAILED
    }

    /**
     * Installed state is checked first, so an already-installed id counts as INSTALLED even when
     * it is missing from available. Exceptions from either callback become their own failure kinds
     * instead of propagating.
     */
    private fun <T : Any> eligibility(
        id: String,
        available: Map<String, T>,
        isInstalled: (String) -> Boolean,
        canInstall: (T) -> Boolean
    ): Eligibility {
        val installedResult = runCatching { isInstalled(id) }
        if (installedResult.isFailure) return Eligibility.STATE_FAILED
        if (installedResult.getOrThrow()) return Eligibility.INSTALLED
        val spec = available[id] ?: return Eligibility.UNAVAILABLE
        val allowedResult = runCatching { canInstall(spec) }
        if (allowedResult.isFailure) return Eligibility.ELIGIBILITY_FAILED
        return if (allowedResult.getOrThrow()) Eligibility.READY else Eligibility.BLOCKED
    }

    /**
     * Drives the entry decision: true once at least one member is ready without discovering an error.
     */
    fun <T : Any> hasInstallable(
        ids: Iterable<String>,
        available: Map<String, T>,
        sameContext: () -> Boolean,
        isInstalled: (String) -> Boolean,
        canInstall: (T) -> Boolean
    ): Boolean {
        for (id in ids.distinct()) {
            // A context check that throws is treated as a changed context.
            val current = runCatching { sameContext() }.getOrDefault(false)
            if (!current) return false
            when (eligibility(id, available, isInstalled, canInstall)) {
                Eligibility.READY -> return true
                // A failed check ends the search with false even if a later id would be ready.
                Eligibility.STATE_FAILED, Eligibility.ELIGIBILITY_FAILED -> return false
                else -> Unit
            }
        }
        return false
    }

    fun showControl(selectedGroup: Int?): Boolean = selectedGroup != null

    fun buttonGap(isCampaign: Boolean, nativeButtonHeight: Float): Float {
        val safeNativeHeight = nativeButtonHeight.coerceAtLeast(0f)
        // For example, a campaign with native height 30 gives 42, and a negative height counts as
        // 0, giving 12. Outside a campaign the gap is always 6.
        return if (isCampaign) safeNativeHeight + 12f else 6f
    }

    fun <T : Any> run(
        ids: Iterable<String>,
        available: Map<String, T>,
        sameContext: () -> Boolean,
        isInstalled: (String) -> Boolean,
        canInstall: (T) -> Boolean,
        install: (String, T) -> Boolean
    ): Result {
        val installed = mutableListOf<String>()
        val already = mutableListOf<String>()
        val unavailable = mutableListOf<String>()
        val blocked = mutableListOf<String>()
        // distinct keeps the first occurrence of each id, so processing follows the caller's
        // order.
        for (id in ids.distinct()) {
            val current = runCatching { sameContext() }.getOrDefault(false)
            if (!current) {
                return Result(installed, already, unavailable, blocked, id, "context_changed", false)
            }
            when (eligibility(id, available, isInstalled, canInstall)) {
                Eligibility.READY -> {
                    // getValue cannot fail here, because READY is only returned after
                    // available[id] was found.
                    val spec = available.getValue(id)
                    val attempt = runCatching { install(id, spec) }
                    // Both a false return and a thrown exception reach this branch.
                    if (attempt.getOrNull() != true) {
                        // Install did not report success; re-read the live state to see what actually happened.
                        val state = runCatching { if (sameContext()) isInstalled(id) else null }.getOrNull()
                        // If true, the mod ended up installed anyway and is counted. Null means
                        // the context changed or the re-read threw.
                        if (state == true) installed.add(id)
                        return Result(
                            installed,
                            already,
                            unavailable,
                            blocked,
                            id,
                            if (attempt.isFailure) "native_install_failed" else "native_state_changed",
                            state
                        )
                    }
                    installed.add(id)
                }
                Eligibility.INSTALLED -> already.add(id)
                Eligibility.UNAVAILABLE -> unavailable.add(id)
                Eligibility.BLOCKED -> blocked.add(id)
                Eligibility.STATE_FAILED -> {
                    // stoppedState is left null here, so this stop counts as uncertain.
                    return Result(installed, already, unavailable, blocked, id, "state_check_failed")
                }
                Eligibility.ELIGIBILITY_FAILED -> {
                    return Result(installed, already, unavailable, blocked, id, "eligibility_check_failed", false)
                }
            }
        }
        return Result(installed, already, unavailable, blocked)
    }

    data class AnchorGeometry(
        val x: Float,
        val bottom: Float,
        val width: Float,
        val height: Float,
        val gap: Float
    ) {
        /**
         * A half-unit tolerance absorbs float jitter: width 100 against 100.4 is unchanged,
         * against 100.6 changed.
         */
        private fun differs(a: Float, b: Float): Boolean = abs(a - b) > 0.5f

        fun sizeChanged(other: AnchorGeometry): Boolean {
            return differs(width, other.width) || differs(height, other.height)
        }

        fun placementChanged(other: AnchorGeometry): Boolean {
            return differs(x, other.x) || differs(bottom, other.bottom) || differs(gap, other.gap)
        }
    }

    data class Result(
        val installed: List<String>,
        val alreadyInstalled: List<String>,
        val unavailable: List<String>,
        val blocked: List<String>,
        val stoppedAt: String? = null,
        val stopReason: String? = null,
        val stoppedState: Boolean? = null
    ) {
        /**
         * The stopping id counts as skipped only when it is known not to be installed. For
         * example, 2 already installed, 1 blocked and a stop with state false gives 4.
         */
        val skippedCount: Int
            get() = alreadyInstalled.size + unavailable.size + blocked.size +
                if (stoppedAt != null && stoppedState == false) 1 else 0

        /**
         * This is at most 1: the stopping id whose final state could not be determined.
         */
        val uncertainCount: Int
            get() = if (stoppedAt != null && stoppedState == null) 1 else 0
    }
}
