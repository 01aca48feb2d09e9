/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.o0OO (the game cannot be had here): the
 * game's options dialog (a title, an inner panel for content, and option buttons such as confirm
 * and cancel). The mod subclasses it for its number-entry dialog (NativeDialogShell) and
 * overrides dismiss. show places an input interceptor and the dialog on the parent panel; dismiss
 * records the chosen option and takes both away again.
 */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.FaderUtil;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.oo0O;

public class o0OO extends oo0O {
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
        addComponent(innerPanel);
    }

    public void show(float x, float y) {
        parentPanel.addComponent(interceptor);
        parentPanel.addComponent(this);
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
