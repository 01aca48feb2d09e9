/*
 * Stand-in for the game's com.fs.starfarer.api.util.FaderUtil (the game cannot be had here): the
 * brightness of a fading UI part (0 = gone, 1 = fully shown). The mod forces a native dialog's
 * fader out when it tears the dialog down; buttons fade their glow in and out over the durations,
 * a frame at a time (advance).
 */
package com.fs.starfarer.api.util;

public class FaderUtil {
    private float brightness;
    private float durationIn;
    private float durationOut;

    public FaderUtil(float brightness, float duration) {
        this.brightness = brightness;
        this.durationIn = duration;
        this.durationOut = duration;
    }

    public float getBrightness() {
        return brightness;
    }

    public void forceIn() {
        direction = 0;
        brightness = 1f;
    }

    public void forceOut() {
        direction = 0;
        brightness = 0f;
    }

    // Fading: 1 = in, -1 = out, 0 = still.
    private int direction;

    public void fadeIn() {
        direction = brightness >= 1f ? 0 : 1;
    }

    public void fadeOut() {
        direction = brightness <= 0f ? 0 : -1;
    }

    /** One frame: the brightness moves toward 1 or 0 over the fade-in or fade-out duration. */
    public void advance(float amount) {
        if (direction > 0) {
            brightness = durationIn <= 0f ? 1f : Math.min(1f, brightness + amount / durationIn);
            if (brightness >= 1f) direction = 0;
        } else if (direction < 0) {
            brightness = durationOut <= 0f ? 0f : Math.max(0f, brightness - amount / durationOut);
            if (brightness <= 0f) direction = 0;
        }
    }

    public boolean isFadingIn() {
        return direction > 0;
    }

    public boolean isFadingOut() {
        return direction < 0;
    }

    public boolean isFadedIn() {
        return direction == 0 && brightness >= 1f;
    }

    public boolean isFadedOut() {
        return direction == 0 && brightness <= 0f;
    }
}
