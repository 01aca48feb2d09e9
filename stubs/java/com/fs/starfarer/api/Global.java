/*
 * Stand-in for the game's com.fs.starfarer.api.Global (the game cannot be had here): the static
 * entry point through which the mod reaches the settings, the sector, the factory, the combat
 * engine, the current game state and the loggers. The host (the stand-in launcher) sets the
 * instances; until it does, the getters return null.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import org.apache.log4j.Logger;

public class Global {
    private static SettingsAPI settings;
    private static SectorAPI sector;
    private static FactoryAPI factory;
    private static CombatEngineAPI combatEngine;
    private static GameState currentState;

    public static SettingsAPI getSettings() {
        return settings;
    }

    public static void setSettings(SettingsAPI settings) {
        Global.settings = settings;
    }

    /** Null while no game is loaded (title screen). */
    public static SectorAPI getSector() {
        return sector;
    }

    public static void setSector(SectorAPI sector) {
        Global.sector = sector;
    }

    public static FactoryAPI getFactory() {
        return factory;
    }

    public static void setFactory(FactoryAPI factory) {
        Global.factory = factory;
    }

    /** The engine of the combat that is running (the title screen has one too), or null. */
    public static CombatEngineAPI getCombatEngine() {
        return combatEngine;
    }

    public static void setCombatEngine(CombatEngineAPI combatEngine) {
        Global.combatEngine = combatEngine;
    }

    public static GameState getCurrentState() {
        return currentState;
    }

    public static void setCurrentState(GameState currentState) {
        Global.currentState = currentState;
    }

    public static Logger getLogger(Class<?> forClass) {
        return Logger.getLogger(forClass);
    }
}
