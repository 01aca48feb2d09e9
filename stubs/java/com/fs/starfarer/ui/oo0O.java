/*
 * Stand-in for the game's com.fs.starfarer.ui.oo0O (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.ui;

public class oo0O {
}
