/*
 * Part of the stand-in game (the game cannot be had here): the app states TITLE and CAMPAIGN. Each
 * has a screen-sized root panel: the title state hands it out as getScreenPanel, the campaign
 * state as getCore (the core UI that holds the open core tab).
 */
package standin;

import com.fs.starfarer.BaseGameState;
import com.fs.starfarer.ui.interfacenew;

public final class GameStates {
    private GameStates() {
    }

    public static class TitleState extends BaseGameState {
        private final interfacenew screenPanel = new interfacenew();

        public TitleState(float width, float height) {
            super("TitleScreenState");
            screenPanel.getPosition().setSize(width, height).setLocation(0f, 0f);
        }

        public interfacenew getScreenPanel() {
            return screenPanel;
        }
    }

    public static class CampaignState extends BaseGameState {
        private final CoreUI core = new CoreUI();

        public CampaignState(float width, float height) {
            super("CampaignState");
            core.getPosition().setSize(width, height).setLocation(0f, 0f);
        }

        public interfacenew getCore() {
            return core;
        }
    }
}
