/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.OptionPanelAPI (the game cannot be had
 * here): the option list of an interaction dialog.
 */
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface OptionPanelAPI {
    /** The options saved aside while a sub-screen is shown (the mod only counts them). */
    List<?> getSavedOptionList();
}
