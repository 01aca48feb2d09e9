/*
 * Stand-in for data.scripts.saya.api.SayaFilterApi, the public API (version 2) of another mod ("The
 * Song of Saya") that the mod links to: its hull filter and the filter's three settings. The
 * settings are that mod's LunaLib settings (saya_exclude_dhull, saya_allow_super,
 * saya_allow_unpriced; a missing one reads as false). A hull passes unless it is a D-hull (id ending
 * in _default_D, or tagged dhull) while D-hulls are excluded, tagged super while super hulls are
 * not allowed, or tagged unpriced while unpriced hulls are not allowed. A hull that cannot be read
 * counts as an error (the filter is then unhealthy) and passes.
 */
package data.scripts.saya.api;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import lunalib.lunaSettings.LunaSettings;

public class SayaFilterApi {
    private static final String MOD_ID = "The Song of Saya";
    private static int errors;

    private static boolean setting(String key) {
        Boolean value = LunaSettings.getBoolean(MOD_ID, key);
        return value != null && value;
    }

    public static int getApiVersion() {
        return 2;
    }

    public static boolean isHealthy() {
        return errors == 0;
    }

    public static int errorCount() {
        return errors;
    }

    public static boolean acceptHull(ShipHullSpecAPI hull) {
        try {
            boolean dHull = hull.getHullId().endsWith("_default_D") || hull.hasTag("dhull");
            if (dHull && settingExcludeDHull()) return false;
            if (hull.hasTag("super") && !settingAllowSuper()) return false;
            return !hull.hasTag("unpriced") || settingAllowUnpriced();
        } catch (RuntimeException e) {
            errors++;
            return true;
        }
    }

    public static boolean settingExcludeDHull() {
        return setting("saya_exclude_dhull");
    }

    public static boolean settingAllowSuper() {
        return setting("saya_allow_super");
    }

    public static boolean settingAllowUnpriced() {
        return setting("saya_allow_unpriced");
    }
}
