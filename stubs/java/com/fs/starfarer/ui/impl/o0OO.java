/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.o0OO (the game cannot be had here): the
 * game's options dialog (a title, an inner panel for content, and option buttons such as confirm
 * and cancel). The mod subclasses it for its number-entry dialog (NativeDialogShell) and
 * overrides dismiss. The dialog and its inner panel have the given size; the title lies along the
 * top and one button per option along the bottom (a click chooses that option), over the margins
 * the content leaves free. show places an input
 * interceptor over the parent panel and the dialog in its middle; dismiss records the chosen option
 * and takes both away again.
 */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.FaderUtil;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.oo0O;

public class o0OO extends oo0O {
    private static final float ROW = 30f;
    private final float width;
    private final float height;
    private final interfacenew parentPanel;
    private final Object delegate;
    private final String title;
    private final String[] options;
    private final interfacenew innerPanel = new interfacenew();
    private final c interceptor = new c();
    private final FaderUtil fader = new FaderUtil(0f, 0.25f);
    private int option = -1;
    private int optionOnKeyboardConfirm = -1;
    private int optionOnKeyboardCancel = -1;

    public o0OO(float width, float height, interfacenew parent, Object delegate, String title, String[] options) {
        this.width = width;
        this.height = height;
        this.parentPanel = parent;
        this.delegate = delegate;
        this.title = title;
        this.options = options;
        position.setSize(width, height);
        addComponent(innerPanel);
        innerPanel.getPosition().setSize(width, height).inTL(0f, 0f);
        d titleLabel = new d(title, null, null);
        addComponent(titleLabel);
        titleLabel.getPosition().setSize(width, ROW).inTL(0f, 5f);
        float each = width / Math.max(1, options.length);
        for (int i = 0; i < options.length; i++) {
            int chosen = i;
            Button button = new Button(options[i], i, false);
            button.setOnClick(() -> setOption(chosen));
            addComponent(button);
            button.getPosition().setSize(each - 10f, ROW - 5f).inTL(i * each + 5f, height - ROW - 5f);
        }
    }

    public void show(float x, float y) {
        parentPanel.addComponent(interceptor);
        interceptor.getPosition().setSize(parentPanel.getPosition().getWidth(), parentPanel.getPosition().getHeight()).inTL(0f, 0f);
        parentPanel.addComponent(this);
        position.inTL((parentPanel.getPosition().getWidth() - width) / 2f, (parentPanel.getPosition().getHeight() - height) / 2f);
        fader.forceIn();
    }

    // Choosing an option dismisses the dialog with it.
    public void setOption(int option) {
        dismiss(option);
    }

    public void dismiss(int option) {
        this.option = option;
        fader.forceOut();
        parentPanel.remove(interceptor);
        parentPanel.remove(this);
    }

    public void setOptionOnKeyboardConfirm(int option) {
        optionOnKeyboardConfirm = option;
    }

    public void setOptionOnKeyboardCancel(int option) {
        optionOnKeyboardCancel = option;
    }

    public UIPanelAPI getInnerPanel() {
        return innerPanel;
    }

    public UIComponentAPI getInterceptor() {
        return interceptor;
    }

    public FaderUtil getFader() {
        return fader;
    }
}
