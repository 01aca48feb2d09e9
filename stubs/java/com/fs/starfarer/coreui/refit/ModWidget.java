/*
 * Stand-in for the game's hull mod widget of the refit screen (the game cannot be had here): a
 * label listing the variant's hull mods and three buttons: add (normal install), build in (perm
 * mode) and back (closes the picker). removeNotApplicableMods takes off the variant every hull mod
 * that no longer applies to the ship.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class ModWidget extends interfacenew {
    private final ModPickerDialogV3 dialog;
    private final d installed = new d("", null, null);
    private final Button add = new Button("Add", "add", false);
    private final Button perm = new Button("Build in", "perm", false);
    private final Button back = new Button("Back", "back", false);

    public ModWidget(ModPickerDialogV3 dialog, float width, float height) {
        this.dialog = dialog;
        position.setSize(width, height);
        addComponent(installed);
        installed.getPosition().inTL(10f, 5f);
        add.setOnClick(() -> dialog.setPermMode(false));
        perm.setOnClick(() -> dialog.setPermMode(true));
        back.setOnClick(dialog::dismiss);
        Button[] buttons = {add, perm, back};
        for (int i = 0; i < buttons.length; i++) {
            addComponent(buttons[i]);
            buttons[i].getPosition().setSize(120f, 30f).inTL(width - 3 * 130f + i * 130f, height - 35f);
        }
    }

    public ButtonAPI getAdd() {
        return add;
    }

    public ButtonAPI getPerm() {
        return perm;
    }

    /** Shows the variant's hull mods. */
    public void refresh() {
        List<String> names = new ArrayList<>();
        for (String id : dialog.variant().getHullMods()) names.add(name(id));
        installed.setText("Installed: " + (names.isEmpty() ? "none" : String.join(", ", names)));
    }

    private static String name(String id) {
        for (HullModSpecAPI spec : Global.getSettings().getAllHullModSpecs()) {
            if (spec.getId().equals(id)) return spec.getDisplayName();
        }
        return id;
    }

    /** Takes off the variant every non-built-in hull mod that does not apply to the ship. */
    public void removeNotApplicableMods() {
        for (String id : new ArrayList<>(dialog.variant().getNonBuiltInHullmods())) {
            for (HullModSpecAPI spec : Global.getSettings().getAllHullModSpecs()) {
                if (spec.getId().equals(id) && !dialog.isApplicable(spec, dialog.ship())) dialog.variant().removeMod(id);
            }
        }
        refresh();
    }
}
