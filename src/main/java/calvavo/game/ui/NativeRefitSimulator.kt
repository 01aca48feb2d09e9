/*
 * Drives the game's own refit-screen simulation through reflection: resolve looks up the refit
 * panel, design display, ship display and simulate button from a tab, and Binding later presses
 * that button through the design display's two-argument actionPerformed. Once combat starts,
 * prepare turns off both deployment dialogs and empties reserves and asteroids, and finish sends
 * the app to the state the engine names as its return target. Snapshot and the canonical JSON
 * helpers give order-independent text for comparing saved and displayed variants.
 */
package calvavo.game.ui

import com.fs.starfarer.BaseGameState
import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipVariantAPI
import com.fs.starfarer.api.fleet.FleetMemberAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.state.AppDriver
import com.fs.state.AppState
import org.json.JSONArray
import org.json.JSONObject

object NativeRefitSimulator {
    /**
     * Holds the member's saved variant and the variant shown on the ship display as canonical
     * strings, so equal fits compare equal as text whatever their key or hull-mod order.
     */
    data class Snapshot(
        val memberId: String,
        val shipName: String,
        val cr: Float,
        val savedVariant: String,
        val previewVariant: String,
    )

    class Binding(
        val tab: UIPanelAPI,
        val refit: Any,
        val design: Any,
        val display: Any,
        val button: ButtonAPI,
        val member: FleetMemberAPI,
        val variant: ShipVariantAPI,
    ) {
        /**
         * Compares all seven parts by reference, so a freshly resolved panel holding equal but
         * distinct objects counts as a different context.
         */
        fun sameContext(other: Binding): Boolean = tab === other.tab &&
            refit === other.refit && design === other.design && display === other.display &&
            button === other.button && member === other.member && variant === other.variant

        fun snapshot(): Snapshot = Snapshot(member.id, member.shipName, member.repairTracker.cr, variantCanonical(member.variant.toJSONObject()), variantCanonical(variant.toJSONObject()))

        fun launch() {
            // Refuses to fire when the game has disabled the button; the handler is then called
            // with null and the button as its two arguments.
            check(button.isEnabled) { "simulation_button_disabled" }
            action(design).invoke(design, null, button)
        }
    }

    fun resolve(tab: UIPanelAPI): Binding {
        val refit = get(tab, "getRefitPanel")
        val design = get(refit, "getDesignDisplay")
        val display = get(refit, "getShipDisplay")
        // Resolved here only to fail early, before any Binding exists, when the click handler
        // cannot be found.
        action(design)
        return Binding(tab, refit, design, display, get(design, "getRunSimulationButton") as ButtonAPI, get(refit, "getMember") as FleetMemberAPI, get(display, "getCurrentVariant") as ShipVariantAPI)
    }

    fun preflight() {
        // Loads the engine class without initializing it, so the required method slots are checked
        // before any combat exists.
        val loader = NativeRefitSimulator::class.java.classLoader
        val combatClass = Class.forName("com.fs.starfarer.combat.CombatEngine", false, loader)
        requireLaunchCapability(combatClass)
        returnCapability(combatClass)
    }

    /**
     * Each name must match exactly one one-argument method taking a primitive boolean; zero or
     * several matches throws with that name in the message.
     */
    fun requireLaunchCapability(engine: Any): List<GameAccess.MethodSlot> = listOf("setShowDeploymentDialog", "setShowEnemyDeploymentDialog").map { name ->
        GameAccess.getMethodsMatching(engine, name, 1).filter { it.types == listOf(Boolean::class.javaPrimitiveType) }.singleOrNull()
            ?: throw IllegalStateException("simulation_deployment_gate_unresolved_$name")
    }

    private fun returnCapability(engine: Any): GameAccess.MethodSlot = GameAccess.getMethodsMatching(engine, "getStateToReturnTo", 0).singleOrNull()
        ?: throw IllegalStateException("simulation_return_capability_unresolved")

    fun currentStateId(): String = checkNotNull(AppDriver.getInstance().currentState).id

    /**
     * Gives true once the driver has left origin, or when a BaseGameState has a non-blank next
     * state queued; false for a BaseGameState with nothing queued; null when origin is another
     * kind of AppState and no queued state can be read.
     */
    internal fun transitionRequested(origin: AppState): Boolean? {
        if (AppDriver.getInstance().currentState !== origin) return true
        (origin as? BaseGameState)?.nextState?.let { return it.isNotBlank() }
        return if (origin is BaseGameState) false else null
    }

    internal fun currentNativeState(): AppState = checkNotNull(AppDriver.getInstance().currentState)

    fun finish(engine: CombatEngineAPI, expectedState: String): String {
        // Refuses to act unless the game is still in combat on the same engine the caller holds.
        check(Global.getCurrentState() == GameState.COMBAT && Global.getCombatEngine() === engine) { "simulation_return_context_changed" }
        return finish(engine, checkNotNull(AppDriver.getInstance().currentState), expectedState)
    }

    internal fun finish(engine: CombatEngineAPI, state: AppState, expectedState: String): String {
        check(engine.isSimulation) { "not_a_refit_simulation" }
        val destination = returnCapability(engine).invoke(engine) as? String
            ?: throw IllegalStateException("simulation_return_destination_unresolved")
        // The return target must equal the state recorded before launch and differ from the
        // current state, so a blank or changed target stops the transition.
        check(expectedState.isNotBlank() && destination == expectedState && destination != state.id) { "simulation_return_destination_changed" }
        state.goToState(destination)
        return destination
    }

    /** Disables the deployment dialogs and clears reserves and asteroids from a refit simulation. */
    fun prepare(engine: CombatEngineAPI) {
        check(engine.isSimulation) { "not_a_refit_simulation" }
        // Both setters are resolved before either is called with false, so a missing one changes
        // nothing.
        requireLaunchCapability(engine).forEach { it.invoke(engine, false) }
        for (side in 0..1) {
            val manager = engine.getFleetManager(side)
            // Removal works from a separate list, and the check after confirms every reserve on
            // that side is gone.
            manager.reservesCopy.toList().forEach(manager::removeFromReserves)
            check(manager.reservesCopy.isEmpty()) { "simulation_reserves_remain_$side" }
        }
        // Iterates a copy because removeEntity changes the engine's asteroid list; any asteroid
        // still listed must be out of play.
        engine.asteroids.toList().forEach(engine::removeEntity)
        check(engine.asteroids.none(engine::isEntityInPlay)) { "simulation_asteroids_remain" }
    }

    /** Canonical form of a variant where order-insensitive string lists are sorted. */
    internal fun variantCanonical(value: JSONObject): String {
        // Reparsing the text copies the object, so the sorting below never alters the caller's
        // JSON.
        val normalized = JSONObject(value.toString())
        for (name in listOf("hullMods", "permaMods", "sMods", "tags")) {
            val array = normalized.optJSONArray(name) ?: continue
            val values = (0 until array.length()).map { array.get(it) }
            // Only all-string lists are sorted, e.g. ["b","a"] becomes ["a","b"]; mixed arrays
            // keep their order.
            if (values.all { it is String }) normalized.put(name, JSONArray(values.map { it as String }.sorted()))
        }
        return canonical(normalized)
    }

    /** Deterministic JSON text with object keys in sorted order. */
    internal fun canonical(value: Any?): String = when (value) {
        // Object keys are sorted at every depth while array order is kept, e.g. {"b":1,"a":[2]}
        // gives {"a":[2],"b":1}; numbers and booleans use their toString text.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().map { it.toString() }.sorted().joinToString(prefix = "{", postfix = "}") { JSONObject.quote(it) + ':' + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * Accepts only an overload whose two parameters are both declared as Object; none or several
     * throws.
     */
    private fun action(design: Any): GameAccess.MethodSlot = GameAccess.getMethodsMatching(design, "actionPerformed", 2)
        .filter { it.types == listOf(Any::class.java, Any::class.java) }
        .singleOrNull()
        ?: throw IllegalStateException("simulation_action_unresolved")

    /**
     * Needs exactly one zero-argument method with that name, and a null return also throws, so
     * every resolved part is non-null.
     */
    private fun get(target: Any, name: String): Any = GameAccess.getMethodsMatching(target, name, 0).singleOrNull()?.invoke(target)
        ?: throw IllegalStateException("missing_$name")
}
