/*
 * Stand-in for the game's internal com.fs.starfarer.ui.W (the game cannot be had here): the focus
 * registry, a static stack of the components that took the keyboard focus (the last one holds it).
 * The static method named `new` takes a component off the stack (a name Java cannot declare, hence
 * Kotlin).
 */
package com.fs.starfarer.ui

class W {
    companion object {
        @JvmField
        val stack: MutableList<Any> = ArrayList()

        @JvmStatic
        fun `new`(component: Any?) {
            stack.removeAll { it === component }
        }
    }
}
