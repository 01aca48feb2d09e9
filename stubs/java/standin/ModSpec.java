/*
 * Stand-in for the game's mod spec (the game cannot be had here): an enabled mod read from the
 * mod_info.json in its folder (id, name, version, plugin class).
 */
package standin;

import com.fs.starfarer.api.ModSpecAPI;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ModSpec implements ModSpecAPI {
    private final String id;
    private final String name;
    private final String version;
    private final String modPlugin;
    private final File folder;

    public ModSpec(String id, String name, String version, String modPlugin, File folder) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.modPlugin = modPlugin;
        this.folder = folder;
    }

    /** Reads folder/mod_info.json. */
    public static ModSpec read(File folder) throws IOException {
        JSONObject info = new JSONObject(Files.readString(new File(folder, "mod_info.json").toPath()));
        Object version = info.opt("version");
        if (version instanceof JSONObject) {
            JSONObject v = (JSONObject) version;
            version = v.opt("major") + "." + v.opt("minor") + "." + v.opt("patch");
        }
        return new ModSpec(info.getString("id"), info.optString("name", info.getString("id")),
                String.valueOf(version), info.optString("modPlugin", null), folder);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getModPlugin() {
        return modPlugin;
    }

    public File getFolder() {
        return folder;
    }
}
