/*
 * Stand-in for the game's lunalib.backend.scripts.CombatHandler (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package lunalib.backend.scripts;

public class CombatHandler {
}
