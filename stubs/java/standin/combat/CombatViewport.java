/*
 * Stand-in for the game's combat viewport (ViewportAPI; the game cannot be had here): the visible
 * rectangle of the battle map, the size of the screen. Unless a script holds it (external control)
 * the engine centres it on the player's ship each frame.
 */
package standin.combat;

import com.fs.starfarer.api.combat.ViewportAPI;
import org.lwjgl.util.vector.Vector2f;

public class CombatViewport implements ViewportAPI {

    private float llx;
    private float lly;
    private float visibleWidth;
    private float visibleHeight;
    private boolean externalControl;

    public CombatViewport(float width, float height) {
        this.visibleWidth = width;
        this.visibleHeight = height;
        center(new Vector2f());
    }

    /** Centres the rectangle on a point, keeping its size. */
    public void center(Vector2f point) {
        llx = point.x - visibleWidth / 2f;
        lly = point.y - visibleHeight / 2f;
    }

    @Override
    public float getLLX() {
        return llx;
    }

    @Override
    public float getLLY() {
        return lly;
    }

    @Override
    public float getVisibleWidth() {
        return visibleWidth;
    }

    @Override
    public float getVisibleHeight() {
        return visibleHeight;
    }

    @Override
    public boolean isExternalControl() {
        return externalControl;
    }

    @Override
    public void setExternalControl(boolean externalControl) {
        this.externalControl = externalControl;
    }

    @Override
    public void set(float llx, float lly, float visibleWidth, float visibleHeight) {
        this.llx = llx;
        this.lly = lly;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
    }
}
