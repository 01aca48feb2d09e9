/*
 * Tests the upgrade rules behind the weapon picker's row marker: a similar weapon is a possible
 * upgrade only when it is better in some decision metric and worse in none, and a higher cost is
 * offered only as the fallback that preferred tries after a strict trade-off.
 */
package calvavo.details

import calvavo.features.details.WeaponUpgradeRules
import calvavo.features.details.WeaponUpgradeRules.Features
import calvavo.features.details.WeaponUpgradeRules.Metric
import calvavo.features.details.WeaponUpgradeRules.Status
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WeaponUpgradeRulesTest {
    /**
     * Every metric starts at 10.0; the changes are added after the defaults, so a given pair
     * overrides that metric, including with null for an unknown value.
     */
    private fun weapon(id: String, vararg changes: Pair<Metric, Double?>, damage: String = "KINETIC") = Features(
        id = id, category = "gun", type = "BALLISTIC", size = "MEDIUM", damage = damage,
        beam = false, burstBeam = false, purePd = false, auxiliaryPd = false, usesAmmo = false,
        mountType = "BALLISTIC", restrictedMount = false, burstSize = 1, burstDuration = 0.0,
        damagePerShot = 100.0, interruptible = false,
        values = Metric.entries.associateWith<Metric, Double?> { 10.0 } + changes,
        missile = false,
    )

    /**
     * The reference has every metric at 10.0, so a candidate's changed metrics alone decide its
     * status.
     */
    private val reference = weapon("old")

    @Test
    fun `a better metric with nothing worse is a possible upgrade`() {
        // Range 12 against 10 is better and nothing is worse, so the candidate is a possible
        // upgrade with RANGE as its only improvement.
        val result = WeaponUpgradeRules.compare(weapon("new", Metric.RANGE to 12.0), reference, inSimilarGroup = true)
        assertEquals(Status.POSSIBLE_UPGRADE, result.status)
        assertEquals(listOf(Metric.RANGE), result.improvements.map { it.metric })
    }

    @Test
    fun `one worse metric makes a trade-off and an unknown one leaves the data insufficient`() {
        // TURN at 8 against 10 is worse, so a better range alone no longer makes an upgrade.
        assertEquals(Status.TRADEOFF,
            WeaponUpgradeRules.compare(weapon("new", Metric.RANGE to 12.0, Metric.TURN to 8.0), reference, true).status)
        // An unknown TURN value gives INSUFFICIENT_DATA even though range is better.
        assertEquals(Status.INSUFFICIENT_DATA,
            WeaponUpgradeRules.compare(weapon("new", Metric.RANGE to 12.0, Metric.TURN to null), reference, true).status)
        // With all metrics equal there is no improvement and no loss, which gives NO_ADVANTAGE.
        assertEquals(Status.NO_ADVANTAGE, WeaponUpgradeRules.compare(weapon("new"), reference, true).status)
    }

    @Test
    fun `different traits or outside the similar group give no verdict`() {
        // A different damage type makes the two weapons incomparable before any metric counts.
        assertEquals(Status.INCOMPARABLE,
            WeaponUpgradeRules.compare(weapon("new", Metric.RANGE to 12.0, damage = "ENERGY"), reference, true).status)
        // Outside the similar group there is no verdict, even with a better range.
        assertEquals(Status.OUTSIDE_SIMILAR,
            WeaponUpgradeRules.compare(weapon("new", Metric.RANGE to 12.0), reference, inSimilarGroup = false).status)
    }

    @Test
    fun `preferred accepts a higher cost only when the strict comparison is a cost trade-off`() {
        // OP 12 against 10 is a higher cost, and the strict comparison counts that as a loss.
        val costlier = weapon("new", Metric.RANGE to 12.0, Metric.OP to 12.0)
        assertEquals(Status.TRADEOFF, WeaponUpgradeRules.compare(costlier, reference, true).status)
        // preferred tries the strict rules first and, since the only loss is the cost, retries
        // while allowing a cost increase.
        val preferred = WeaponUpgradeRules.preferred(costlier, reference, inSimilarGroup = true)
        assertEquals(Status.POSSIBLE_UPGRADE, preferred.status)
        assertEquals(WeaponUpgradeRules.Mode.ALLOW_COST_INCREASE, preferred.mode)
        // opChange carries the candidate's OP, 12, so the higher cost can be shown alongside the
        // upgrade.
        assertEquals(12.0, preferred.opChange?.candidate)
        val worseHandling = weapon("new", Metric.RANGE to 12.0, Metric.OP to 12.0, Metric.TURN to 8.0)
        // A worse TURN added to the higher cost is a trade-off that the cost fallback does not
        // cover, so preferred stays at TRADEOFF.
        assertEquals(Status.TRADEOFF, WeaponUpgradeRules.preferred(worseHandling, reference, true).status)
    }
}
