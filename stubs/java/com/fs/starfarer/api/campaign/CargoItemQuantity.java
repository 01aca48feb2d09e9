/*
 * Stand-in for the game's cargo item-count pair (the game cannot be had here): one item of a cargo
 * (for weapons and wings, the id) and how many the cargo holds. The mod never names the type.
 */
package com.fs.starfarer.api.campaign;

public interface CargoItemQuantity<T> {
    T getItem();

    float getCount();
}
