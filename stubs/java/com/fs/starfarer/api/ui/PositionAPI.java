/*
 * Stand-in for the game's com.fs.starfarer.api.ui.PositionAPI (the game cannot be had here): the
 * size and placement of a component (anchors and offsets). Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

public interface PositionAPI {
    float getX();

    float getY();

    float getWidth();

    float getHeight();

    float getCenterX();

    float getCenterY();

    PositionAPI setSize(float width, float height);

    PositionAPI setLocation(float x, float y);

    PositionAPI inTL(float x, float y);

    PositionAPI inBL(float x, float y);

    PositionAPI belowLeft(UIComponentAPI anchor, float pad);

    PositionAPI belowMid(UIComponentAPI anchor, float pad);

    // Read and written as the property xAlignOffset (LunaTreeStyle.alignRow).
    float getXAlignOffset();

    void setXAlignOffset(float offset);

    void setYAlignOffset(float offset);

    // Read and written as the property isSuspendRecompute (NativePositionBatch.run).
    boolean isSuspendRecompute();

    void setSuspendRecompute(boolean suspendRecompute);
}
