/*
 * Stand-in for the game's com.fs.starfarer.api.ui.UIPanelAPI (the game cannot be had here): a
 * component that holds child components. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

public interface UIPanelAPI extends UIComponentAPI {
    PositionAPI addComponent(UIComponentAPI component);

    void removeComponent(UIComponentAPI component);

    void bringComponentToTop(UIComponentAPI component);

    void sendToBottom(UIComponentAPI component);
}
