/*
 * Runs a weapon damage test inside a combat, as a per-frame combat plugin that also takes damage
 * notifications. It is built from a confirmed plan plus optional callbacks for a result, a failure
 * message, and completion with the engine. Its only shown behaviour is init, which binds the
 * session to the combat engine. The remaining fields hold per-run state: shooter, target and
 * weapon, damage tallies, timers, counters and the saved viewport.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import java.util.IdentityHashMap
import calvavo.geometry.LayoutRect

class TargetTestCombat(
    private val initialPlan: TargetTestSelection.Confirmed,
    private val onResult: ((TargetTestComparisonResult) -> Unit)? = null,
    private val onFailed: ((String) -> Unit)? = null,
    private val onCompleted: ((CombatEngineAPI) -> Unit)? = null
) : BaseEveryFrameCombatPlugin(), DamageListener {

    /**
     * The session gets its own handler at construction, but can reach the engine only after init
     * binds it.
     */
    private val session = TargetTestSession(SessionHandler())
    private var observer: ShipAPI? = null
    private var carrierReady = false
    private var launchWait = 0f
    private val playerPreparation = TargetTestPreparation()
    private var launchDiagnosticSecond = -1
    /**
     * Reading run before it is assigned throws UninitializedPropertyAccessException, so it needs
     * an assignment before first use.
     */
    private lateinit var run: TargetTestRun
    private var uiFailure: Exception? = null
    private var profile: TargetTestProfile = TargetTestProfile.SUSTAINED
    private val coverage = TargetTestDamageCoverage()
    /**
     * Keys compare by reference, so two distinct ship objects that are equal() still get separate
     * adapter lists.
     */
    private val compatibilityTargets = IdentityHashMap<ShipAPI, List<TargetTestCompatibility.Adapter>>()
    private var targetResets = 0
    private var replaceTarget: (() -> ShipAPI)? = null
    private var attackAngle = TargetTestAttackAngle.FRONT
    private var settings = TargetTestSettings()
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var targetSelectionClock = 0f
    private var targetSelectionPrevious: Map<String, Any>? = null
    private var targetSelectionEvents = 0
    private var waypointRoute: TargetTestWaypointRoute? = null
    private var air: TargetTestAirDefense? = null
    private var targetMode = TargetTestTarget.STRUCTURE
    private var shooter: ShipAPI? = null
    private var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    private var damage = TargetTestDamage()
    private var tail = TargetTestDamage()
    private val liveDamage = TargetTestLiveDamage()
    private var liveRefreshSeconds = 0f
    private var livePanel: List<String> = emptyList()
    /**
     * The lambda ignores both arguments and reads livePanel at call time, so assigning a new list
     * changes what the overlay shows without rebuilding it.
     */
    private val liveOverlay = TargetTestLivePanel { _, _ -> livePanel }
    private val dpsSeries = TargetTestDpsSeries()
    private val damageLedger = TargetTestDamageLedger()
    /**
     * Keeping the Lazy in its own field lets code test isInitialized() without creating the
     * accounting object.
     */
    private val accountingState = lazy { TargetTestAccounting() }
    private val accounting: TargetTestAccounting by accountingState
    private val damageGate = TargetTestDamageGate()
    private val damageReports = TargetTestDamageReports.Queue()
    private val damageCandidates = TargetTestDamageCandidates()
    private var savedViewport: Pair<LayoutRect, Boolean>? = null
    private var started = false
    private var initialAmmo = 0
    private var firingSeconds = 0f
    private var settlingSeconds = 0f
    /**
     * Null here is distinct from zero seconds, so "not yet recorded" can be told apart from a
     * value at time zero.
     */
    private var firstFiringSeconds: Float? = null
    private val auxiliarySources: MutableList<ShipAPI> = ArrayList()
    private var ordnance = TargetTestOrdnance.Snapshot()
    private var damageEvents = 0
    private var tailDamageEvents = 0
    private var killSeconds: Float? = null
    /**
     * This starts as initialPlan but is a nullable var, so it can be cleared or replaced while
     * initialPlan stays fixed.
     */
    private var confirmedPlan: TargetTestSelection.Confirmed? = initialPlan
    private var results = TargetTestResultCollector()
    private var distance = 500f

    // Who pulls the trigger during the test: the player or the game's own autofire.
    private val firingDriver: String
        get() = if (settings.playerControl) "PLAYER" else "NATIVE_AUTOFIRE"

    /**
     * The engine calls this when the plugin is added to combat.
     */
    override fun init(engine: CombatEngineAPI) {
        session.bind(engine)
    }
}
