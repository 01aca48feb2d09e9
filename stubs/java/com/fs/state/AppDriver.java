/*
 * Stand-in for the game's com.fs.state.AppDriver (the game cannot be had here): the single driver
 * that holds the application's states by id and the current one. Each frame (advance) it switches
 * to the state the current one asked for with goToState, if any.
 */
package com.fs.state;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppDriver {
    private static final AppDriver instance = new AppDriver();

    private final Map<String, AppState> states = new LinkedHashMap<>();
    private AppState currentState;
    private String pending;

    public static AppDriver getInstance() {
        return instance;
    }

    public AppState getCurrentState() {
        return currentState;
    }

    public void addState(AppState state) {
        states.put(state.getId(), state);
    }

    public AppState getState(String id) {
        return states.get(id);
    }

    /** Asks for a switch to the state with the given id at the next frame. */
    public void requestState(String id) {
        pending = id;
    }

    /** Makes the state with the given id current now. */
    public void setCurrentState(String id) {
        AppState next = states.get(id);
        if (next == null) throw new IllegalArgumentException("No app state " + id);
        currentState = next;
        pending = null;
    }

    /** Switches to the asked-for state, if any; returns whether it switched. */
    public boolean switchIfAsked() {
        if (pending == null) return false;
        setCurrentState(pending);
        return true;
    }
}
