/*
 * Part of the stand-in game (the game cannot be had here): the campaign's core UI, the panel that
 * holds the open core tab and the dialogs shown over it. Its plugin tells what the player has
 * available: getAvailableHullMods gives every hull mod spec that is not hidden.
 */
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class CoreUI extends interfacenew {
    /** The core UI's plugin: what the player has available. */
    public static class Plugin {
        public List<HullModSpecAPI> getAvailableHullMods() {
            List<HullModSpecAPI> result = new ArrayList<>();
            for (HullModSpecAPI spec : Global.getSettings().getAllHullModSpecs()) {
                if (!spec.isHidden() && !spec.isHiddenEverywhere()) result.add(spec);
            }
            return result;
        }
    }

    private final Plugin plugin = new Plugin();

    public Plugin getPlugin() {
        return plugin;
    }
}
