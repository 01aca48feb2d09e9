/*
 * Stand-in for the game's com.fs.state.AppDriver (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.state;

public class AppDriver {
}
