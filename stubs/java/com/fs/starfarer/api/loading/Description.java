/*
 * Stand-in for the game's com.fs.starfarer.api.loading.Description (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.loading;

public class Description {

    public enum Type {
        SHIP_SYSTEM
    }

    private final String id;
    private final Type type;
    private final String text1;
    private final String text4;

    public Description(String id, Type type, String text1, String text4) {
        this.id = id;
        this.type = type;
        this.text1 = text1;
        this.text4 = text4;
    }

    public String getText1() {
        return text1;
    }

    public String getText4() {
        return text4;
    }
}
