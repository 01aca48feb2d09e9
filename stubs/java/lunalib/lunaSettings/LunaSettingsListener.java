/*
 * Stand-in for the game's lunalib.lunaSettings.LunaSettingsListener (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package lunalib.lunaSettings;

public interface LunaSettingsListener {
}
