/*
 * Stand-in for the game's starting and ending of combats (the game cannot be had here): the entry the
 * stand-in launcher calls.
 *  - title(): the title screen's combat (no UI, no ships): it runs the combat plugins every enabled
 *    mod registers under "plugins" in its data/config/settings.json, and LunaLib's CombatHandler.
 *  - simulation(member, variant): the refit screen's "Run simulation": a simulation combat with the
 *    shown variant as the player's ship (side 0) and an opponent (side 1; the given variant ids, else
 *    a copy of the player's variant), the same plugins, returning to the app state that was current
 *    when it started. It becomes Global's combat engine and the game state COMBAT; the caller makes
 *    the returned CombatState the app driver's current state.
 *  - advance(amount, events): one frame of Global's combat engine, if it is one of these.
 *  - leave(): the simulation is over (its state asked to go back): Global's engine and game state
 *    are again those before it. endTitle(): the title combat stops running (a game starts); its engine stays Global's
 *    combat engine, as the game keeps an engine reachable outside combat (the refit screen's weapon
 *    preview creates fake weapons through it).
 */
package standin.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.CombatState;
import com.fs.state.AppDriver;
import lunalib.backend.scripts.CombatHandler;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Combats {

    /** How far from the centre of the map each side starts in a simulation (invented). */
    public static final float SIMULATION_DISTANCE = 1200f;
    /** The settings file in which a mod registers its combat plugins. */
    public static final String PLUGIN_FILE = "data/config/settings.json";

    private static CombatEngine title;
    private static CombatEngine simulation;
    private static CombatEngineAPI before;
    private static GameState stateBefore;

    private Combats() {
    }

    /** Starts the title screen's combat and makes it Global's combat engine. */
    public static CombatEngine title() {
        CombatEngine engine = new CombatEngine(false, null);
        title = engine;
        Global.setCombatEngine(engine);
        addPlugins(engine);
        return engine;
    }

    /** Stops the title screen's combat (a game was started or loaded); its engine stays reachable. */
    public static void endTitle() {
        title = null;
    }

    /** A simulation of the variant against a copy of itself. */
    public static CombatState simulation(FleetMemberAPI member, ShipVariantAPI variant) {
        return simulation(member, variant, Collections.emptyList());
    }

    /**
     * Starts a refit simulation: the shown variant flies as the player's ship with the member's CR,
     * the opponents (variant ids; none: a copy of the shown variant) on the other side.
     */
    public static CombatState simulation(FleetMemberAPI member, ShipVariantAPI variant, List<String> opponentVariantIds) {
        String returnTo = AppDriver.getInstance().getCurrentState().getId();
        CombatEngine engine = new CombatEngine(true, returnTo);
        CombatState state = new CombatState(engine);
        engine.setState(state);
        float cr = member.getRepairTracker().getCR();
        FleetMemberAPI player = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant.clone());
        player.getRepairTracker().setCR(cr);
        ShipAPI ship = engine.getFleetManager(0).spawnFleetMember(player, new Vector2f(0f, -SIMULATION_DISTANCE), 90f, 0f);
        engine.setPlayerShipExternal(ship);
        List<ShipVariantAPI> opponents = new ArrayList<>();
        for (String id : opponentVariantIds) opponents.add(Global.getSettings().getVariant(id).clone());
        if (opponents.isEmpty()) opponents.add(variant.clone());
        float spacing = 400f;
        float x = -spacing * (opponents.size() - 1) / 2f;
        for (ShipVariantAPI opponent : opponents) {
            FleetMemberAPI enemy = Global.getFactory().createFleetMember(FleetMemberType.SHIP, opponent);
            enemy.getRepairTracker().setCR(cr);
            engine.getFleetManager(1).spawnFleetMember(enemy, new Vector2f(x, SIMULATION_DISTANCE), 270f, 0f);
            x += spacing;
        }
        before = Global.getCombatEngine();
        stateBefore = Global.getCurrentState();
        simulation = engine;
        Global.setCombatEngine(engine);
        Global.setCurrentState(GameState.COMBAT);
        addPlugins(engine);
        return state;
    }

    /** One frame of the running combat: the simulation, else the title screen's, if any. */
    public static void advance(float amount, List<InputEventAPI> events) {
        CombatEngine engine = simulation != null ? simulation : title;
        if (engine != null) engine.advance(amount, events == null ? new ArrayList<>() : events);
    }

    /** The simulation is over: Global's combat engine and game state are again those before it. */
    public static void leave() {
        if (simulation != null && Global.getCombatEngine() == simulation) {
            Global.setCombatEngine(before);
            Global.setCurrentState(stateBefore);
        }
        simulation = null;
        before = null;
        stateBefore = null;
    }

    /** The running simulation, or null. */
    public static CombatEngine currentSimulation() {
        return simulation;
    }

    /**
     * Adds LunaLib's CombatHandler (LunaLib runs it in every combat) and, for each enabled mod, a new
     * instance of every class its settings file lists under "plugins" (in the order of their keys).
     */
    static void addPlugins(CombatEngine engine) {
        engine.addPlugin(new CombatHandler());
        SettingsAPI settings = Global.getSettings();
        for (ModSpecAPI mod : settings.getModManager().getEnabledModsCopy()) {
            JSONObject json;
            try {
                json = settings.loadJSON(PLUGIN_FILE, mod.getId());
            } catch (Exception missing) {
                // A mod without the file registers no plugins.
                continue;
            }
            JSONObject plugins = json.optJSONObject("plugins");
            if (plugins == null) continue;
            List<String> keys = new ArrayList<>(plugins.keySet());
            Collections.sort(keys);
            for (String key : keys) engine.addPlugin(create(plugins.getString(key)));
        }
    }

    private static EveryFrameCombatPlugin create(String className) {
        try {
            Class<?> type = Class.forName(className);
            return (EveryFrameCombatPlugin) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException error) {
            throw new IllegalStateException("Combat plugin " + className + " cannot be created", error);
        }
    }
}
