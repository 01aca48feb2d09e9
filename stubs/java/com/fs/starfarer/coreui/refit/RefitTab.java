/*
 * Stand-in for the game's refit core tab (the game cannot be had here): the tab panel holding the
 * refit panel, in package com.fs.starfarer.coreui.refit where the mod looks for refit panels.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.ui.interfacenew;

public class RefitTab extends interfacenew {
    private final RefitPanel refitPanel;

    public RefitTab(RefitPanel refitPanel, float width, float height) {
        this.refitPanel = refitPanel;
        position.setSize(width, height);
        addComponent(refitPanel);
        refitPanel.getPosition().setSize(width, height).inTL(0f, 0f);
    }

    public RefitPanel getRefitPanel() {
        return refitPanel;
    }

    /** The fleet list of the refit panel. */
    public com.fs.starfarer.api.ui.UIPanelAPI getFleetList() {
        return refitPanel.getFleetList();
    }
}
