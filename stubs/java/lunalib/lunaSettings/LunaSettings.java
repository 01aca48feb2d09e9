/*
 * Stand-in for LunaLib's lunalib.lunaSettings.LunaSettings (LunaLib cannot be had here): the
 * settings of each mod, by mod id and key, and the listeners told of changes. A key without a
 * value of the asked type reads as null. Loading the defaults from a mod's
 * data/config/LunaSettings.csv and the saved values comes with the stand-in game.
 */
package lunalib.lunaSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LunaSettings {
    private static final Map<String, Map<String, Object>> values = new HashMap<>();
    private static final List<LunaSettingsListener> listeners = new ArrayList<>();

    private static Object value(String modID, String key) {
        Map<String, Object> mod = values.get(modID);
        return mod == null ? null : mod.get(key);
    }

    public static String getString(String modID, String key) {
        Object value = value(modID, key);
        return value instanceof String ? (String) value : null;
    }

    public static Boolean getBoolean(String modID, String key) {
        Object value = value(modID, key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public static Integer getInt(String modID, String key) {
        Object value = value(modID, key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public static void addSettingsListener(LunaSettingsListener listener) {
        listeners.add(listener);
    }
}
