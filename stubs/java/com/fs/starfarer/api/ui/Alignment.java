/*
 * Stand-in for the game's com.fs.starfarer.api.ui.Alignment (the game cannot be had here): text
 * alignment of labels, headings, buttons and table cells. Declares the values the mod uses.
 */
package com.fs.starfarer.api.ui;

public enum Alignment {
    LMID,
    MID,
    RMID,
}
