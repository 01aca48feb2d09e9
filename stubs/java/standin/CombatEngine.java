/*
 * Stand-in for the game's combat engine (the game cannot be had here), as far as the title screen's
 * combat needs it: the every-frame combat plugins (added ones get init(engine); each frame they get
 * processInputPreCoreControls and advance with the frame's events), custom data, listeners, the
 * viewport, the combat UI's messages, and lists of entities in play (none on the title screen).
 * Ships, fleets and weapons in combat come with the combat stand-in (a later issue): those members
 * throw UnsupportedOperationException.
 */
package standin;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.CombatListenerManagerAPI;
import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombatEngine implements CombatEngineAPI {
    private final boolean simulation;
    private final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<CombatEntityAPI> entities = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Viewport viewport;
    private ShipAPI playerShip;
    private boolean paused;
    private boolean doNotEndCombat;

    public CombatEngine(boolean simulation, float width, float height) {
        this.simulation = simulation;
        this.viewport = new Viewport(width, height);
    }

    /** The visible area of the battle. */
    private static class Viewport implements ViewportAPI {
        private float llx;
        private float lly;
        private float width;
        private float height;
        private boolean externalControl;

        Viewport(float width, float height) {
            this.llx = -width / 2f;
            this.lly = -height / 2f;
            this.width = width;
            this.height = height;
        }

        @Override public float getLLX() { return llx; }
        @Override public float getLLY() { return lly; }
        @Override public float getVisibleWidth() { return width; }
        @Override public float getVisibleHeight() { return height; }
        @Override public boolean isExternalControl() { return externalControl; }
        @Override public void setExternalControl(boolean externalControl) { this.externalControl = externalControl; }

        @Override
        public void set(float llx, float lly, float visibleWidth, float visibleHeight) {
            this.llx = llx;
            this.lly = lly;
            this.width = visibleWidth;
            this.height = visibleHeight;
        }
    }

    /** One frame: the plugins get the input, then advance. */
    public void advance(float amount, List<InputEventAPI> events) {
        if (paused) return;
        for (EveryFrameCombatPlugin plugin : new ArrayList<>(plugins)) plugin.processInputPreCoreControls(amount, events);
        for (EveryFrameCombatPlugin plugin : new ArrayList<>(plugins)) plugin.advance(amount, events);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isDoNotEndCombat() {
        return doNotEndCombat;
    }

    @Override public boolean isSimulation() { return simulation; }
    @Override public boolean isPaused() { return paused; }
    @Override public boolean isUIShowingDialog() { return false; }
    @Override public boolean isUIShowingHUD() { return !simulation && playerShip != null; }
    @Override public ShipAPI getPlayerShip() { return playerShip; }
    @Override public void setPlayerShipExternal(ShipAPI ship) { playerShip = ship; }

    @Override
    public CombatFleetManagerAPI getFleetManager(int owner) {
        throw new UnsupportedOperationException("combat fleets come with the combat stand-in");
    }

    @Override public List<ShipAPI> getShips() { return new ArrayList<>(ships); }
    @Override public List<DamagingProjectileAPI> getProjectiles() { return new ArrayList<>(); }
    @Override public List<MissileAPI> getMissiles() { return new ArrayList<>(); }
    @Override public List<BeamAPI> getBeams() { return new ArrayList<>(); }
    @Override public List<CombatEntityAPI> getAsteroids() { return new ArrayList<>(); }

    @Override
    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return entities.contains(entity) || ships.contains(entity);
    }

    @Override
    public void removeEntity(CombatEntityAPI entity) {
        entities.remove(entity);
        ships.remove(entity);
    }

    @Override
    public void removeObject(Object object) {
        entities.remove(object);
        ships.remove(object);
    }

    @Override public void setDoNotEndCombat(boolean doNotEndCombat) { this.doNotEndCombat = doNotEndCombat; }

    @Override
    public CombatListenerManagerAPI getListenerManager() {
        return new CombatListenerManagerAPI() {
            @Override public void addListener(Object listener) { listeners.add(listener); }
            @Override public void removeListener(Object listener) { listeners.remove(listener); }
            @Override public boolean hasListener(Object listener) { return listeners.contains(listener); }
        };
    }

    @Override
    public void addPlugin(EveryFrameCombatPlugin plugin) {
        plugins.add(plugin);
        plugin.init(this);
    }

    @Override public void removePlugin(EveryFrameCombatPlugin plugin) { plugins.remove(plugin); }
    @Override public Map<String, Object> getCustomData() { return customData; }
    @Override public ViewportAPI getViewport() { return viewport; }

    @Override
    public CombatUIAPI getCombatUI() {
        return new CombatUIAPI() {
            @Override
            public void addMessage(int importance, Object... args) {
                StringBuilder text = new StringBuilder();
                for (Object arg : args) if (!(arg instanceof Color)) text.append(arg);
                messages.add(text.toString());
            }

            @Override public void setDisablePlayerShipControlOneFrame(boolean disable) { }
            @Override public boolean isShowingCommandUI() { return false; }
            @Override public boolean isShowingDeploymentDialog() { return false; }
        };
    }

    @Override
    public WeaponAPI createFakeWeapon(ShipAPI ship, String weaponId) {
        throw new UnsupportedOperationException("weapons in combat come with the combat stand-in");
    }

    @Override
    public void addFloatingTextAlways(Vector2f location, String text, float size, Color color, CombatEntityAPI attachedTo,
                                      float flashFrequency, float flashDuration, float durInPlace, float durFloatingUp,
                                      float durFadingOut, float baseAlpha) {
        messages.add(text);
    }
}
