/*
 * Stand-in for the game's com.fs.state.AppState (the game cannot be had here): one state of the
 * application (title screen, campaign, combat), known by its id. A state asks the driver for
 * another state with goToState.
 */
package com.fs.state;

public interface AppState {
    String getId();

    void goToState(String id);
}
