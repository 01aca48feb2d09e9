/*
 * Stand-in for the game's lunalib.lunaUI.elements.LunaElement (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package lunalib.lunaUI.elements;

public class LunaElement {
}
