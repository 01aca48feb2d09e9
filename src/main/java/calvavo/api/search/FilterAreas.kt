/*
 * Exposes the entry points for a filter area. Callers check apiVersion and supports before relying
 * on a feature, then build a FilterAreaSession from a FilterRequest with create. That session goes
 * to mount, which hands it and the host panels, budget and owner to MountedFilterRegion. sourceId
 * and sourceName normalise mod ids so that sources without one share a single vanilla key and a
 * localised name.
 */
package calvavo.api.search

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.dialogs.DialogHost
import calvavo.api.ui.UiBudget
import calvavo.localization.I18n
import calvavo.sources.ModSource
import calvavo.ui.controls.MountedFilterRegion

/** Swappable filter-area contract. */
object FilterAreas {
    @JvmStatic val apiVersion: Int get() = 3

    /**
     * Capability names are matched exactly and case-sensitively, so any name outside this fixed
     * set, including an empty string, returns false.
     */
    @JvmStatic fun supports(capability: String): Boolean = capability in setOf(
        "filter-layout", "host-admission", "instance-snapshot", "complete-region",
        "order-ship-sources", "initial-source-view", "filter-state", "source-selection-mode",
        "mod-only-sources", "faction-filter-slots", "enabled-visible",
        "scoped-tag-completion")

    /** Stable source key; sources without a mod id map to the vanilla key. */
    @JvmStatic fun sourceId(id: String?): String =
        ModSource.id(id) ?: "__calvavo_vanilla__"

    /** Display name for [sourceId]. */
    @JvmStatic fun sourceName(id: String?, name: String?): String =
        if (sourceId(id) == "__calvavo_vanilla__") I18n.text("source.vanilla")
        else ModSource.name(sourceId(id), name)

    @JvmStatic fun create(request: FilterRequest): FilterAreaSession = FilterAreaSession(request)

    /** Mounts [session] into [host]. */
    @JvmStatic @JvmOverloads fun mount(session: FilterAreaSession, host: UIPanelAPI,
                       popupHost: UIPanelAPI, budget: UiBudget,
                       owner: FilterPageOwner, parentDialog: DialogHost? = null): FilterMountResult =
        MountedFilterRegion.mount(
            session, host, popupHost, budget, owner, parentDialog)
}
