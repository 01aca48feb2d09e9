/*
 * Stand-in for the game's image component (the game cannot be had here): a sprite name and a
 * size; the picture itself belongs to the renderer.
 */
package com.fs.starfarer.ui;

public class Image extends c {
    private final String spriteName;

    public Image(String spriteName, float width, float height) {
        this.spriteName = spriteName;
        position.setSize(width, height);
    }

    public String getSpriteName() {
        return spriteName;
    }

    @Override
    public String describeText() {
        return spriteName;
    }
}
