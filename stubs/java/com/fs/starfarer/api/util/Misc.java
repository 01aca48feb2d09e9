/*
 * Stand-in for the game's com.fs.starfarer.api.util.Misc (the game cannot be had here): static
 * helpers; the mod uses the UI colours. Each colour is the settings colour of that name
 * (Global.getSettings().getColor), the player's base colour is SettingsAPI.getBasePlayerColor(),
 * so the colours live in the settings data and not here.
 */
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.Global;
import java.awt.Color;

public class Misc {
    public static Color getTextColor() {
        return Global.getSettings().getColor("textColor");
    }

    public static Color getGrayColor() {
        return Global.getSettings().getColor("grayColor");
    }

    public static Color getHighlightColor() {
        return Global.getSettings().getColor("highlightColor");
    }

    public static Color getPositiveHighlightColor() {
        return Global.getSettings().getColor("positiveHighlightColor");
    }

    public static Color getNegativeHighlightColor() {
        return Global.getSettings().getColor("negativeHighlightColor");
    }

    public static Color getBasePlayerColor() {
        return Global.getSettings().getBasePlayerColor();
    }

    public static Color getDarkPlayerColor() {
        return Global.getSettings().getColor("darkPlayerColor");
    }

    public static Color getBrightPlayerColor() {
        return Global.getSettings().getColor("brightPlayerColor");
    }

    public static Color getBallisticMountColor() {
        return Global.getSettings().getColor("ballisticMountColor");
    }

    public static Color getEnergyMountColor() {
        return Global.getSettings().getColor("energyMountColor");
    }

    public static Color getMissileMountColor() {
        return Global.getSettings().getColor("missileMountColor");
    }
}
