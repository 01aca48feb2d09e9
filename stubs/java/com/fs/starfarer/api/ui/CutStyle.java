/*
 * Stand-in for the game's com.fs.starfarer.api.ui.CutStyle (the game cannot be had here): which
 * corners of a button are cut. Declares the values the mod uses.
 */
package com.fs.starfarer.api.ui;

public enum CutStyle {
    TOP,
    ALL,
}
