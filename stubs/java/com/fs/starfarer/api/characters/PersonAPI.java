/*
 * Stand-in for the game's person type (the game cannot be had here): a captain or fleet commander,
 * as created by FactoryAPI.createPerson(). The mod never names the type and calls no member of it;
 * it only hands persons on to fleet members and combat fleet managers.
 */
package com.fs.starfarer.api.characters;

public interface PersonAPI {
}
