/*
 * Stand-in for the game's combat UI (CombatUIAPI; the game cannot be had here): the messages shown in
 * the combat message area (the texts of the arguments, colours left out), whether the player's ship
 * control is disabled for the frame, and whether the deployment dialog is up (the engine says so
 * while it is to be shown and the player's side has reserves). There is no command screen.
 */
package standin.combat;

import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.combat.CombatEngine;

import java.util.ArrayList;
import java.util.List;

public class CombatUI implements CombatUIAPI {

    private final CombatEngine engine;
    private final List<String> messages = new ArrayList<>();
    private boolean playerControlDisabled;

    public CombatUI(CombatEngine engine) {
        this.engine = engine;
    }

    /** The messages shown so far, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    /** Whether the player's ship control was disabled this frame. */
    public boolean isPlayerControlDisabled() {
        return playerControlDisabled;
    }

    /** Called by the engine at the end of a frame. */
    public void endFrame() {
        playerControlDisabled = false;
    }

    @Override
    public void addMessage(int importance, Object... args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            if (arg instanceof java.awt.Color) continue;
            text.append(arg);
        }
        messages.add(text.toString());
    }

    @Override
    public void setDisablePlayerShipControlOneFrame(boolean disable) {
        playerControlDisabled = disable;
    }

    @Override
    public boolean isShowingCommandUI() {
        return false;
    }

    @Override
    public boolean isShowingDeploymentDialog() {
        return engine.isDeploymentDialogShown();
    }
}
