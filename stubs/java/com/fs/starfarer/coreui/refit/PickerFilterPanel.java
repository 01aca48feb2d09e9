/*
 * Stand-in for the filter panel of the game's weapon picker (the game cannot be had here): six
 * check boxes by index, 0-2 damage kinds (kinetic, high explosive, other) and 3-5 availability
 * (inventory, public market, black market); a change makes the picker's items again.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class PickerFilterPanel extends interfacenew {
    private static final String[] NAMES = {"Kinetic", "High explosive", "Energy and other",
            "Inventory", "Public market", "Black market"};

    private final List<Button> boxes = new ArrayList<>();

    public PickerFilterPanel(WeaponPickerDialog dialog, float width, float height) {
        position.setSize(width, height);
        float boxWidth = width / 3f;
        for (int i = 0; i < NAMES.length; i++) {
            Button box = new Button(NAMES[i], i, true);
            box.setChecked(true);
            box.setOnClick(dialog::notifyFilterChanged);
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
