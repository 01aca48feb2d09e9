/*
 * Stand-in for the game's com.fs.starfarer.api.ui.Fonts (the game cannot be had here): font paths.
 * Declares the constant the mod uses.
 */
package com.fs.starfarer.api.ui;

public class Fonts {
    public static final String DEFAULT_SMALL = "graphics/fonts/victor10.fnt";
}
