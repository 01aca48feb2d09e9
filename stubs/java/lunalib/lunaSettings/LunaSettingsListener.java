/*
 * Stand-in for LunaLib's lunalib.lunaSettings.LunaSettingsListener (LunaLib cannot be had here): is
 * told when a mod's settings change.
 */
package lunalib.lunaSettings;

public interface LunaSettingsListener {
    void settingsChanged(String modID);
}
