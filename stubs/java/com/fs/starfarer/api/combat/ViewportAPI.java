/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ViewportAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface ViewportAPI {

    float getLLX();

    float getLLY();

    float getVisibleWidth();

    float getVisibleHeight();

    boolean isExternalControl();

    void setExternalControl(boolean externalControl);

    void set(float llx, float lly, float visibleWidth, float visibleHeight);
}
