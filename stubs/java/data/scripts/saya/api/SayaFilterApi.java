/*
 * Stand-in for data.scripts.saya.api.SayaFilterApi, the public API of another mod ("The Song of
 * Saya") that the mod links to: its hull filter (API version, health, error count, whether a hull
 * passes) and the filter's three settings. That mod is not part of the stand-in game (its mod id is
 * never enabled there, and the mod asks before it calls here), so each call throws.
 */
package data.scripts.saya.api;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;

public class SayaFilterApi {
    private static UnsupportedOperationException absent() {
        return new UnsupportedOperationException("The Song of Saya is not loaded in the stand-in game");
    }

    public static int getApiVersion() {
        throw absent();
    }

    public static boolean isHealthy() {
        throw absent();
    }

    public static int errorCount() {
        throw absent();
    }

    public static boolean acceptHull(ShipHullSpecAPI hull) {
        throw absent();
    }

    public static boolean settingExcludeDHull() {
        throw absent();
    }

    public static boolean settingAllowSuper() {
        throw absent();
    }

    public static boolean settingAllowUnpriced() {
        throw absent();
    }
}
