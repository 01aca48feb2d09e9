/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CustomProductionPickerDelegate (the game
 * cannot be had here): the delegate behind an open custom production panel. The mod calls no
 * member of it; it only keeps track of which delegate (by identity) belongs to whom.
 */
package com.fs.starfarer.api.campaign;

public interface CustomProductionPickerDelegate {
}
