/*
 * Static front for sidebar-plus-content workspaces. measure splits a width and height into a
 * WorkspaceBudget through WorkspaceLayout, with the configured sidebar side by default. content
 * wraps a surface, budget, qualification supplier and optional parent host in a ContentSlot.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.CustomPanelAPI

import java.util.function.BooleanSupplier

import calvavo.api.dialogs.CatalogSidebar
import calvavo.api.dialogs.DialogHost
import calvavo.ui.layout.WorkspaceLayout

object Workspaces {
    @JvmStatic
    val apiVersion: Int
        get() = 1

    @JvmStatic
    fun supports(capability: String): Boolean =
        capability in setOf("sidebar-content", "replaceable-content")

    @JvmStatic
    @JvmOverloads
    fun measure(
        width: Float,
        height: Float,
        side: CatalogSidebar = CatalogSidebar.CONFIGURED
    ): WorkspaceBudget = WorkspaceLayout.measure(width, height, side)

    @JvmStatic
    @JvmOverloads
    fun content(
        surface: CustomPanelAPI,
        budget: UiBudget,
        qualified: BooleanSupplier,
        parent: DialogHost? = null
    ): ContentSlot = ContentSlot(surface, budget, qualified, parent)
}
