/*
 * Stand-in for the game's com.fs.starfarer.api.combat.EveryFrameCombatPlugin (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;
import java.util.List;

public interface EveryFrameCombatPlugin {

    void init(CombatEngineAPI engine);

    void processInputPreCoreControls(float amount, List<InputEventAPI> events);

    void advance(float amount, List<InputEventAPI> events);

    void renderInUICoords(ViewportAPI viewport);
}
