/*
 * Stand-in for the filter panel of the game's weapon and wing pickers (the game cannot be had
 * here): six check boxes by index, 0-2 kinds (weapons: kinetic, high explosive, other damage;
 * wings: fighters, bombers, other roles) and 3-5 availability (inventory, public market, black
 * market); a change makes the picker's items again.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class PickerFilterPanel extends interfacenew {
    public static final String[] WEAPON_FILTERS = {"Kinetic", "High explosive", "Energy and other",
            "Inventory", "Public market", "Black market"};
    public static final String[] WING_FILTERS = {"Fighters and interceptors", "Bombers", "Assault and support",
            "Inventory", "Public market", "Black market"};

    private final List<Button> boxes = new ArrayList<>();

    public PickerFilterPanel(Runnable onChange, String[] names, float width, float height) {
        position.setSize(width, height);
        float boxWidth = width / 3f;
        for (int i = 0; i < names.length; i++) {
            Button box = new Button(names[i], i, true);
            box.setChecked(true);
            box.setOnClick(onChange);
            box.getPosition().setSize(boxWidth - 4f, height / 2f - 2f);
            addComponent(box);
            box.getPosition().inTL((i % 3) * boxWidth, (i / 3) * (height / 2f));
            boxes.add(box);
        }
    }

    public boolean isChecked(int index) {
        return boxes.get(index).isChecked();
    }

    public void setChecked(int index, boolean checked) {
        boxes.get(index).setChecked(checked);
    }
}
