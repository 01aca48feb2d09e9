package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import java.util.IdentityHashMap
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n

/**
 * Combat plugin that also receives damage events; it keeps all per-test state for one A/B target
 * test, and stop tears that state down whether or not the engine can still be cleaned.
 */
class TargetTestCombat(
    app: () -> Unit,
    selection: () -> Unit,
    private val onCompleted: ((CombatEngineAPI) -> Unit)?,
    private val onFailed: ((String) -> Unit)?,
) : BaseEveryFrameCombatPlugin(), DamageListener {
    private val session = TargetTestSession(
        app,
        selection,
    )
    private var observer: ShipAPI? = null
    private lateinit var run: TargetTestRun
    private var uiFailure: Exception? = null
    /**
     * Keys are compared by reference, so two distinct ship objects never share an adapter list;
     * damageLedger reads it through the lambda below, and a ship with no entry gets an empty list.
     */
    private val compatibilityTargets =
        IdentityHashMap<ShipAPI, List<TargetTestCompatibility.Adapter>>()
    private var replaceTarget: (() -> ShipAPI)? = null
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var targetSelectionPrevious: Map<String, Any?>? = null
    internal var waypointRoute: TargetTestWaypointRoute? = null
    private var air: TargetTestAirDefense? = null
    private var shooter: ShipAPI? = null
    private var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    private val liveDamage = TargetTestLiveDamage()
    private var livePanel: List<String> = emptyList()
    private val liveOverlay = TargetTestLivePanel {
        livePanel
    }
    private val damageLedger = TargetTestDamageLedger {
        compatibilityTargets[it].orEmpty()
    }
    /**
     * Built on first access only, and it reads the lateinit run, so it must not be touched before
     * run is assigned; shooter, target and the firing observation are captured at that moment, and
     * later changes to them are not reflected.
     */
    private val accountingState = lazy {
        val observerCost = run.let {
            session.refitCost(
                it.config.observer,
            )
        }
        val shooterCost = run.let {
            session.refitCost(shooter)
        }
        val effectiveShots = d(
            blockIncomplete(
                firingObservation
                    ?.observe()
                    ?.effectiveMissileShots
            )
        )
        // The fourth argument is the shooter cost plus the effective missile shot value; the last
        // argument is that shot value alone.
        TargetTestAccounting(
            target,
            observerCost,
            shooterCost,
            shooterCost + effectiveShots,
            d(
                shooterCost,
            ),
            effectiveShots,
        )
    }
    private val damageGate = TargetTestDamageGate()
    private val damageReports =
        TargetTestDamageReports.Queue()

    private val damageCandidates =
        TargetTestDamageCandidates()

    private var savedViewport: Pair<LayoutRect, Boolean>? =
        null
    private val auxiliarySources =
        mutableListOf<ShipAPI>()
    private var confirmedPlan: TargetTestSelection.Confirmed? = null

    private fun observe(
        phase: String,
        fields: Map<String, Any?>,
    ) {
        // The origin entry is added last, so it replaces any "origin" key already present in
        // fields.
        val payload = fields + ("origin" to "refit")
        RFDebugLog.event(
            "target-test",
            phase,
            payload,
        )
    }

    /** Ends the running test as a failure with the given reason. */
    internal fun abort(reason: String) {
        stop(reason)
    }

    /**
     * Returns at once when session.close() yields no engine. Otherwise it marks the run failed,
     * cleans the engine natively only if allowed, then always releases local state, reports the
     * failure and logs the event. The error branch runs only after that.
     */
    private fun stop(
        reason: String,
        error: Exception? = null,
    ) {
        val combat = session.close() ?: return
        val cleanup = TargetTestCleanup()
        // Read before any cleanup runs and reported as nativeCleanup; the error branch below
        // checks the engine again after cleanup.
        val canClean = TargetTestSession.canClean(combat)
        // run is lateinit, so this guard keeps stop usable when a test ends before a run was
        // created.
        if (this::run.isInitialized) {
            run.fail()
        }
        // Local state is released and listeners notified even when native cleanup throws.
        try {
            if (canClean) {
                cleanup.attempt("session-round-cleanup") {
                    cleanRound(cleanup, combat)
                }
                cleanup.release(combat, this, true)
            }
        } finally {
            releaseLocal(cleanup)
            // Each notification is wrapped separately so a throwing onFailed callback cannot
            // suppress the debug event.
            runCatching {
                onFailed?.invoke(error?.message ?: reason)
            }
            runCatching {
                // The phase is "session-aborted" for a plain reason and "failed" when an exception
                // caused the stop; cleanup failures include those from releaseLocal, which has
                // already run.
                observe(
                    if (error == null) "session-aborted" else "failed",
                    mapOf(
                        "reason" to reason,
                        "nativeCleanup" to canClean,
                        "error" to error?.javaClass?.simpleName,
                        "message" to error?.message,
                        "round" to if (this::run.isInitialized) run.round else null,
                        "cleanupFailures" to cleanup.failures.map {
                            mapOf(
                                "step" to it.step,
                                "error" to it.error.javaClass.simpleName,
                                "message" to it.error.message,
                            )
                        },
                    ),
                )
            }
        }
        // Only an exception path logs an error and shows a combat message.
        if (error != null) {
            runCatching {
                Global.getLogger(TargetTestCombat::class.java)
                    .error("A/B target test failed", error)
            }
            if (canClean && TargetTestSession.canClean(combat)) {
                runCatching {
                    combat.combatUI?.addMessage(
                        0,
                        I18n.text("targetTest.failed"),
                    )
                }
                // onCompleted is reached only when no cleanup step failed, so the caller is not
                // handed an engine left half cleaned; a throwing callback is recorded as
                // "refit-failure-exit-failed".
                if (cleanup.failures.isEmpty()) {
                    runCatching {
                        onCompleted?.invoke(combat)
                    }.onFailure {
                        runCatching {
                            observe(
                                "refit-failure-exit-failed",
                                mapOf("reason" to it.message),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The two close steps go through cleanup.attempt so their errors are collected as failures.
     * The remaining steps empty collections and drop references to ships, the weapon and plans so
     * no test object outlives the session.
     */
    private fun releaseLocal(cleanup: TargetTestCleanup) {
        cleanup.attempt("local-accounting-close") {
            // Checking isInitialized avoids forcing the lazy accounting, whose first computation
            // would read run.
            if (accountingState.isInitialized()) {
                accounting.close()
            }
        }
        cleanup.attempt("local-overlay-close") {
            liveOverlay.close()
        }
        damageReports.close()
        damageCandidates.clear()
        damageGate.clear()
        damageLedger.clear()
        liveDamage.clear()
        livePanel = emptyList()
        auxiliarySources.clear()
        compatibilityTargets.clear()
        savedViewport = null
        waypointRoute = null
        firingObservation = null
        targetSelectionPrevious = null
        shooter = null
        target = null
        weapon = null
        observer = null
        air = null
        replaceTarget = null
        accuracy = null
        confirmedPlan = null
        uiFailure = null
    }
}
