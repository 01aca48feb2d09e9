/*
 * Stand-in for the game's com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;
import java.util.List;

public class BaseEveryFrameCombatPlugin implements EveryFrameCombatPlugin {

    @Override
    public void init(CombatEngineAPI engine) {
    }

    @Override
    public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
    }

    @Override
    public void renderInUICoords(ViewportAPI viewport) {
    }
}
