/*
 * Stand-in for the game's data.scripts.saya.api.SayaFilterApi (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package data.scripts.saya.api;

public class SayaFilterApi {
}
