/*
 * Stand-in for the game's internal com.fs.starfarer.ui.oo0O (the game cannot be had here): the
 * game's modal dialog panel. The mod treats a visible instance placed above its surface as a
 * native modal that blocks its own dialogs (NativeModalGuard).
 */
package com.fs.starfarer.ui;

public class oo0O extends interfacenew {
}
