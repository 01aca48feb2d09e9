/*
 * Stand-in for the game's internal com.fs.starfarer.campaign.command.M (the game cannot be had
 * here): the tag filter display of the blueprint browsers and of the hull mod picker. It holds
 * groups of check buttons, one tag each; the first tag of a group is its "all" tag, whose id is the
 * group's heading (allText). A group's tags sit in its data list (tag id in field oO0000, label in
 * field new). Clicking a tag changes the selection (the "all" tag checks or unchecks the whole
 * group, the others toggle) and tells the owner; check/uncheck/checkAll change it without telling.
 * The buttons are laid out in rows within the stored width.
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.ui.TagDisplayAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class M extends interfacenew implements TagDisplayAPI {
    private static final float BUTTON_HEIGHT = 25f;
    private static final float BUTTON_WIDTH = 120f;
    private static final float PAD = 5f;

    /** One group of tags: the heading ("all" tag's text) and its tags, shown as check buttons. */
    public static class Group extends interfacenew {
        private final String allText;
        private final List<Tag> data = new ArrayList<>();

        Group(String allText) {
            this.allText = allText;
        }

        public String getAllText() {
            return allText;
        }

        public List<Tag> getData() {
            return data;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final Map<String, Button> buttons = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private final Consumer<M> onChange;
    private float width;

    public M(float width, Consumer<M> onChange) {
        this.width = width;
        this.onChange = onChange;
        position.setSize(width, 0f);
    }

    /** Starts a group; its first tag is the "all" tag named by the heading. */
    public void beginGroup(String allText) {
        Group group = new Group(allText);
        groups.add(group);
        addComponent(group);
        addTag(allText, allText);
    }

    /** Adds a tag to the last group, checked. */
    public void addTag(String id, String label) {
        Group group = groups.get(groups.size() - 1);
        Tag tag = new Tag(id, label);
        group.data.add(tag);
        Button button = new Button(label, id, true);
        button.setOnClick(() -> clicked(group, tag));
        group.addComponent(button);
        buttons.put(id, button);
        selected.add(id);
        refreshButtons();
        layout();
    }

    private void clicked(Group group, Tag tag) {
        String id = tag.getOO0000();
        if (id.equals(group.allText)) {
            boolean all = true;
            for (Tag each : group.data) all &= selected.contains(each.getOO0000());
            for (Tag each : group.data) {
                if (all) selected.remove(each.getOO0000());
                else selected.add(each.getOO0000());
            }
        } else {
            if (!selected.remove(id)) selected.add(id);
            boolean rest = true;
            for (Tag each : group.data) if (!each.getOO0000().equals(group.allText)) rest &= selected.contains(each.getOO0000());
            if (rest) selected.add(group.allText);
            else selected.remove(group.allText);
        }
        refreshButtons();
        if (onChange != null) onChange.accept(this);
    }

    private void refreshButtons() {
        for (Map.Entry<String, Button> entry : buttons.entrySet()) entry.getValue().setChecked(selected.contains(entry.getKey()));
    }

    /** Places the groups one below the other, each group's buttons in rows within the stored width. */
    public void layout() {
        int perRow = Math.max(1, (int) ((width + PAD) / (BUTTON_WIDTH + PAD)));
        float y = 0f;
        for (Group group : groups) {
            int rows = (group.data.size() + perRow - 1) / perRow;
            float height = rows * (BUTTON_HEIGHT + PAD);
            group.getPosition().setSize(width, height);
            group.getPosition().inTL(0f, y);
            int i = 0;
            for (Tag tag : group.data) {
                Button button = buttons.get(tag.getOO0000());
                button.getPosition().setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
                button.getPosition().inTL((i % perRow) * (BUTTON_WIDTH + PAD), (i / perRow) * (BUTTON_HEIGHT + PAD));
                i++;
            }
            y += height + PAD;
        }
        position.setSize(width, y);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Set<String> getSelected() {
        return new LinkedHashSet<>(selected);
    }

    @Override
    public List<String> getAllTags() {
        List<String> all = new ArrayList<>();
        for (Group group : groups) for (Tag tag : group.data) all.add(tag.getOO0000());
        return all;
    }

    @Override
    public void check(Collection<String> ids) {
        for (String id : ids) if (buttons.containsKey(id)) selected.add(id);
        refreshButtons();
    }

    @Override
    public void uncheck(String... ids) {
        for (String id : ids) selected.remove(id);
        refreshButtons();
    }

    public void checkAll() {
        selected.addAll(buttons.keySet());
        refreshButtons();
    }
}
