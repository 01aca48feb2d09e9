/*
 * Tests the decision rules the refit loop uses to call the workspace (detail inspector) update and
 * the hull-mod picker discovery.
 */
package calvavo.details

import calvavo.shouldDiscoverHullModPicker
import calvavo.shouldUpdateRefitWorkspace
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Covers the two refit-loop predicates, each one over its true and false input combinations.
 */
class RefitLoopRulesTest {
    /**
     * Pins experimentalEnabled to false, so only campaign, refit tree, details and diagnostics
     * vary in these cases.
     */
    private fun update(campaign: Boolean, tree: Boolean, details: Boolean, diagnostics: Boolean) =
        shouldUpdateRefitWorkspace(campaign, tree, details, experimentalEnabled = false, diagnosticsEnabled = diagnostics)

    @Test
    fun `campaign workspace updates only while the refit tree is active and details or diagnostics are on`() {
        // In the campaign the refit tree has to be active and at least one of details or
        // diagnostics has to be on; either one alone is enough.
        assertTrue(update(campaign = true, tree = true, details = true, diagnostics = false))
        assertTrue(update(campaign = true, tree = true, details = false, diagnostics = true))
        // Without an active refit tree there is no campaign update, even with both flags on.
        assertFalse(update(campaign = true, tree = false, details = true, diagnostics = true))
        assertFalse(update(campaign = true, tree = true, details = false, diagnostics = false))
    }

    @Test
    fun `title screen counts details or diagnostics alone as an observed shell`() {
        // Outside the campaign the refit tree is not needed; details or diagnostics alone triggers
        // the update.
        assertTrue(update(campaign = false, tree = false, details = true, diagnostics = false))
        assertTrue(update(campaign = false, tree = false, details = false, diagnostics = true))
        // With both flags off nothing is observed, so the update is skipped.
        assertFalse(update(campaign = false, tree = false, details = false, diagnostics = false))
    }

    @Test
    fun `hull mod picker is discovered in the campaign or under an active refit tree`() {
        // Discovery runs when either input is true and is skipped only when both are false.
        assertTrue(shouldDiscoverHullModPicker(campaign = true, refitTreeActive = false))
        assertTrue(shouldDiscoverHullModPicker(campaign = false, refitTreeActive = true))
        assertFalse(shouldDiscoverHullModPicker(campaign = false, refitTreeActive = false))
    }
}
