/*
 * Stand-in for the game's com.fs.starfarer.api.fleet.CrewCompositionAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.fleet;

public interface CrewCompositionAPI {

    void addCrew(float crew);
}
