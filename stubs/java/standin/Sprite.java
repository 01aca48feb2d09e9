/*
 * Stand-in for the game's sprite (the game cannot be had here): the size of an image file, read
 * from the file (no texture is made: nothing is drawn here).
 */
package standin;

import com.fs.starfarer.api.graphics.SpriteAPI;

public class Sprite implements SpriteAPI {
    private final float width;
    private final float height;

    public Sprite(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }
}
