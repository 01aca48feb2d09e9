/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI (the game
 * cannot be had here): the sector's listeners (e.g. CoreUITabListener), registered by object.
 */
package com.fs.starfarer.api.campaign.listeners;

public interface ListenerManagerAPI {
    /** isTransient: the listener is not saved with the game. */
    void addListener(Object listener, boolean isTransient);
}
