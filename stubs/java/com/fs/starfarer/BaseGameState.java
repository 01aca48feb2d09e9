/*
 * Stand-in for the game's com.fs.starfarer.BaseGameState (the game cannot be had here): the base of
 * the game's app states. goToState queues the id of the next state and asks the driver to switch
 * to it; the mod reads the queue as nextState (NativeRefitSimulator).
 */
package com.fs.starfarer;

import com.fs.state.AppDriver;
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
        AppDriver.getInstance().requestState(id);
    }

    public String getNextState() {
        return nextState;
    }

    /** Called when the driver makes this state current; the queue is cleared. */
    public void entered() {
        nextState = null;
    }
}
