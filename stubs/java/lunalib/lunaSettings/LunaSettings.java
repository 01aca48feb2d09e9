/*
 * Stand-in for LunaLib's lunalib.lunaSettings.LunaSettings (LunaLib cannot be had here): the
 * settings of each mod, by mod id and key, and the listeners told of changes. A mod's values are
 * the defaults of its data/config/LunaSettings.csv (fieldID, fieldType, defaultValue), overlaid with
 * the saved values (a JSON file per mod, kept by the host, read as it stands). A key without a value of the asked type
 * reads as null. set stores a value, saves it and calls settingsChanged(modId) on every listener.
 */
package lunalib.lunaSettings;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LunaSettings {
    private static final Map<String, Map<String, Object>> values = new HashMap<>();
    private static final Map<String, Map<String, String>> types = new HashMap<>();
    private static final Map<String, File> savedFiles = new HashMap<>();
    private static final List<LunaSettingsListener> listeners = new ArrayList<>();

    /** The saved value if the mod's saved file (which the mod may also write) holds the key, else the loaded one. */
    private static Object value(String modID, String key) {
        File savedFile = savedFiles.get(modID);
        if (savedFile != null && savedFile.isFile()) {
            try {
                JSONObject saved = new JSONObject(Files.readString(savedFile.toPath()));
                if (saved.has(key)) return parse(types.getOrDefault(modID, Map.of()).getOrDefault(key, "String"), String.valueOf(saved.get(key)));
            } catch (IOException e) {
                // an unreadable file leaves the values loaded before
            }
        }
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

    /** The value of a field of the given type, from its text. */
    private static Object parse(String type, String text) {
        switch (type) {
            case "Boolean": return Boolean.parseBoolean(text.trim());
            case "Int":
            case "Keycode": return text.isBlank() ? null : Integer.parseInt(text.trim());
            case "Double": return text.isBlank() ? null : Double.parseDouble(text.trim());
            default: return text;
        }
    }

    /**
     * Loads a mod's fields: rows of its LunaSettings.csv (as read by the game's loadCSV), then the
     * saved values of savedFile if it exists.
     */
    public static void load(String modID, org.json.JSONArray rows, File savedFile) throws IOException {
        Map<String, Object> mod = new LinkedHashMap<>();
        Map<String, String> modTypes = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String id = row.optString("fieldID");
            String type = row.optString("fieldType");
            if (id.isBlank() || id.startsWith("#") || type.equals("Header") || type.equals("Text")) continue;
            modTypes.put(id, type);
            Object value = parse(type, row.optString("defaultValue"));
            if (value != null) mod.put(id, value);
        }
        if (savedFile != null && savedFile.isFile()) {
            JSONObject saved = new JSONObject(Files.readString(savedFile.toPath()));
            for (String key : saved.keySet()) {
                String type = modTypes.getOrDefault(key, "String");
                mod.put(key, parse(type, String.valueOf(saved.get(key))));
            }
        }
        values.put(modID, mod);
        types.put(modID, modTypes);
        savedFiles.put(modID, savedFile);
    }

    /** Changes a value (the text is read as the field's type), saves it and tells the listeners. */
    public static void set(String modID, String key, String text) throws IOException {
        Map<String, String> modTypes = types.getOrDefault(modID, new HashMap<>());
        Object value = parse(modTypes.getOrDefault(key, "String"), text);
        values.computeIfAbsent(modID, k -> new LinkedHashMap<>()).put(key, value);
        File savedFile = savedFiles.get(modID);
        if (savedFile != null) {
            JSONObject saved = savedFile.isFile() ? new JSONObject(Files.readString(savedFile.toPath())) : new JSONObject();
            saved.put(key, value);
            savedFile.getParentFile().mkdirs();
            Files.writeString(savedFile.toPath(), saved.toString(2));
        }
        for (LunaSettingsListener listener : new ArrayList<>(listeners)) listener.settingsChanged(modID);
    }
}
