/*
 * Only the REFIT core tab counts as active; any other tab, or null, reports non_refit_tab.
 */
package calvavo

import com.fs.starfarer.api.campaign.CoreUITabId

internal object CampaignRefitLifecycle {
  fun inactiveReason(tab: CoreUITabId?): String? =
    if (tab == CoreUITabId.REFIT) null else "non_refit_tab"

  fun isActive(tab: CoreUITabId?): Boolean =
    inactiveReason(tab) == null
}
