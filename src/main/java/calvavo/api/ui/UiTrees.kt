/*
 * Offers a versioned static front to MountedUiTree. Callers check apiVersion and supports, then
 * measure a description against a budget. They then mount it into a host panel and get back a
 * UiTreeHandle that wraps the mounted tree.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.ui.controls.MountedUiTree

object UiTrees {
    @JvmStatic
    val apiVersion: Int
        get() = 2

    /**
     * Capability lookup is exact string membership, so unknown or differently cased names return
     * false.
     */
    @JvmStatic
    fun supports(capability: String): Boolean =
        capability in setOf("host-admission", "button-title-presentation", "button-cut-style")

    @JvmStatic
    @JvmOverloads
    fun measure(
        description: UiTreeDescription,
        budget: UiBudget,
        bindings: UiTreeBindings = UiTreeBindings()
    ): UiTreeMeasurement = MountedUiTree.measure(description, budget, bindings)

    @JvmStatic
    @JvmOverloads
    fun mount(
        host: UIPanelAPI,
        budget: UiBudget,
        description: UiTreeDescription,
        owner: UiTreeOwner,
        driveMode: UiTreeDriveMode,
        bindings: UiTreeBindings = UiTreeBindings()
    ): UiTreeHandle =
        UiTreeHandle(MountedUiTree.mount(host, budget, description, owner, driveMode, bindings))
}
