/*
 * Stand-in for the game's com.fs.starfarer.api.loading.WingRole (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

public enum WingRole {
    INTERCEPTOR,
    FIGHTER,
    BOMBER,
    ASSAULT,
    SUPPORT
}
