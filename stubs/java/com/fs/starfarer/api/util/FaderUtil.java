/*
 * Stand-in for the game's com.fs.starfarer.api.util.FaderUtil (the game cannot be had here): the
 * brightness of a fading UI part (0 = gone, 1 = fully shown). The mod forces a native dialog's
 * fader out when it tears the dialog down. Timed fading comes with the stand-in UI core.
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
        brightness = 1f;
    }

    public void forceOut() {
        brightness = 0f;
    }
}
