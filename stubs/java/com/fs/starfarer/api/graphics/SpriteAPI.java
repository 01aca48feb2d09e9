/*
 * Stand-in for the game's sprite type (the game cannot be had here): a loaded image, as returned by
 * SettingsAPI.getSprite(path). The mod never names the type; it reads the sprite's size.
 */
package com.fs.starfarer.api.graphics;

public interface SpriteAPI {
    float getWidth();

    float getHeight();
}
