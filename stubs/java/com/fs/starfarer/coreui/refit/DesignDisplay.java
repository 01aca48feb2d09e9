/*
 * Stand-in for the game's refit design display (the game cannot be had here): the right-hand panel
 * of the refit panel with the Run simulation button. Its click handler, actionPerformed(Object,
 * Object), starts the refit simulation of the shown ship (standin.combat.Combats.simulation) and
 * asks the current app state to go to that simulation's combat state.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.combat.CombatState;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.interfacenew;
import com.fs.state.AppDriver;
import com.fs.state.AppState;
import standin.combat.Combats;

public class DesignDisplay extends interfacenew {
    private final RefitPanel refitPanel;
    private final Button runSimulationButton = new Button("Run simulation", "simulation", false);

    DesignDisplay(RefitPanel refitPanel) {
        this.refitPanel = refitPanel;
        runSimulationButton.setOnClick(() -> actionPerformed(null, runSimulationButton));
        addComponent(runSimulationButton);
    }

    public ButtonAPI getRunSimulationButton() {
        return runSimulationButton;
    }

    /** The click handler of the display's buttons: Run simulation starts the shown ship's simulation. */
    public void actionPerformed(Object event, Object source) {
        if (source != runSimulationButton || refitPanel.getShipDisplay() == null) return;
        AppDriver driver = AppDriver.getInstance();
        AppState from = driver.getCurrentState();
        CombatState combat = Combats.simulation(refitPanel.getMember(), refitPanel.getShipDisplay().getCurrentVariant());
        driver.addState(combat);
        from.goToState(combat.getId());
    }
}
