/*
 * Tests the similarity gates that group weapons with the reference in the weapon picker: hard
 * trait gates first, then role, numeric closeness or shared missile role decide a match.
 */
package calvavo.details

import calvavo.features.details.WeaponSimilarity
import calvavo.features.details.WeaponSimilarity.Features
import calvavo.features.details.WeaponSimilarity.PD
import calvavo.features.details.WeaponSimilarity.Range
import calvavo.features.details.WeaponSimilarity.Reason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class WeaponSimilarityTest {
    /**
     * Builds a medium ballistic kinetic weapon; every test varies only the named traits, so each
     * result comes from those few values.
     */
    private fun gun(
        id: String, category: String? = "kinetic", range: Double = 700.0, dps: Double = 100.0,
        pd: PD = PD.NONE, rangeClass: Range = Range.MIDDLE, damage: String = "KINETIC",
    ) = Features(
        id = id, category = category, level = null, type = "BALLISTIC", damage = damage, size = "MEDIUM",
        beam = false, pd = pd, rangeClass = rangeClass, range = range, shot = 50.0, dps = dps, rate = 2.0,
        burstRate = null, burst = false, ammo = WeaponSimilarity.Ammo.NONE, missileRoles = emptySet(),
    )

    /**
     * The reference uses all defaults: kinetic category, 700 range, 100 dps, no PD and the middle
     * range class.
     */
    private val reference = gun("ref")

    @Test
    fun `the same role matches and a match carries its proximity`() {
        // Same category, so the role matches even though the range drops from 700 to 300.
        val match = WeaponSimilarity.match(reference, gun("other", range = 300.0))
        assertEquals(Reason.MATCH_ROLE, match.reason)
        assertNotNull(match.proximity)
    }

    @Test
    fun `another role still matches when the numbers are close and fails when they are not`() {
        // With another category, a range of 650 against 700 is close enough for a numeric match.
        assertEquals(Reason.MATCH_NUMERIC, WeaponSimilarity.match(reference, gun("close", category = "assault", range = 650.0)).reason)
        // At 300 against 700 the numbers are too far apart, so the match fails and reports the
        // category mismatch as its reason.
        val far = WeaponSimilarity.match(reference, gun("far", category = "assault", range = 300.0))
        assertFalse(far.similar)
        assertEquals(Reason.CATEGORY_MISMATCH, far.reason)
    }

    @Test
    fun `trait gates reject in order before any role is considered`() {
        // Each candidate here differs from the reference in one trait only, so each reason names
        // the gate that trait trips; an identical id is rejected as SAME_ID.
        assertEquals(Reason.SAME_ID, WeaponSimilarity.match(reference, gun("ref")).reason)
        assertEquals(Reason.DAMAGE_MISMATCH, WeaponSimilarity.match(reference, gun("he", damage = "HIGH_EXPLOSIVE")).reason)
        assertEquals(Reason.PD_PROFILE_MISMATCH, WeaponSimilarity.match(reference, gun("pd", pd = PD.PURE)).reason)
        assertEquals(Reason.RANGE_CLASS_MISMATCH, WeaponSimilarity.match(reference, gun("sr", rangeClass = Range.SHORT)).reason)
        // Auxiliary PD against the reference's no PD does not trip the PD profile gate; the
        // candidate goes on to match by role.
        assertEquals(Reason.MATCH_ROLE, WeaponSimilarity.match(reference, gun("aux", pd = PD.AUXILIARY)).reason)
    }
}
