/*
 * Pure decision rules that the refit loop uses to choose its workspace and hull-mod picker calls.
 */
package calvavo

fun shouldUpdateRefitWorkspace(
    campaign: Boolean,
    refitTreeActive: Boolean,
    detailsEnabled: Boolean,
    experimentalEnabled: Boolean,
    diagnosticsEnabled: Boolean,
): Boolean {
    // Outside the campaign, details or diagnostics alone count as an observed shell; for example,
    // title screen, tree inactive and details on gives true.
    val observedShell = refitTreeActive || (
        !campaign && (
            detailsEnabled || diagnosticsEnabled
            )
        )
    return observedShell && (
        detailsEnabled || experimentalEnabled || diagnosticsEnabled
        )
}

fun shouldDiscoverHullModPicker(
    campaign: Boolean,
    refitTreeActive: Boolean,
): Boolean = campaign || refitTreeActive
