/*
 * Stand-in for the game's app state of a combat (the game cannot be had here): the state the app is
 * in while a simulation runs. Like every BaseGameState it queues the id of the state to go to
 * (goToState), which the app driver then switches to.
 */
package com.fs.starfarer.combat;

import com.fs.starfarer.BaseGameState;

public class CombatState extends BaseGameState {

    /** The id of the combat state. */
    public static final String ID = "combat";

    private final CombatEngine engine;

    public CombatState(CombatEngine engine) {
        super(ID);
        this.engine = engine;
    }

    public CombatEngine getEngine() {
        return engine;
    }
}
