/*
 * Stand-in for the game's com.fs.starfarer.BaseGameState (the game cannot be had here): the base of
 * the game's app states. goToState queues the id of the next state, which the driver switches to;
 * the mod reads the queue as nextState (NativeRefitSimulator).
 */
package com.fs.starfarer;

import com.fs.state.AppState;

public abstract class BaseGameState implements AppState {
    private final String id;
    private String nextState;

    protected BaseGameState(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void goToState(String id) {
        nextState = id;
    }

    public String getNextState() {
        return nextState;
    }
}
