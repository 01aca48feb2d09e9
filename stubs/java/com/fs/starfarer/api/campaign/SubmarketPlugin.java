/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.SubmarketPlugin (the game cannot be had
 * here): the rules of a submarket (open market, storage ...): whether it can be used from the
 * current screen, and the kinds of transfer its legality rules tell apart.
 */
package com.fs.starfarer.api.campaign;

public interface SubmarketPlugin {
    enum TransferAction {
        PLAYER_BUY,
    }

    boolean isEnabled(CoreUIAPI ui);
}
