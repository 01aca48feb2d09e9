/*
 * Stand-in for the game's com.fs.state.AppDriver (the game cannot be had here): the single driver
 * that holds the application's current state.
 */
package com.fs.state;

public class AppDriver {
    private static final AppDriver instance = new AppDriver();

    private AppState currentState;

    public static AppDriver getInstance() {
        return instance;
    }

    public AppState getCurrentState() {
        return currentState;
    }
}
