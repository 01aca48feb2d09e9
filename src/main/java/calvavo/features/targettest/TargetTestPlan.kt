/*
 * Lists the weapon trials in order, each pairing a weapon with a variant, a slot and its output
 * kind; beam and missile trials set larger time multipliers.
 */
package calvavo.features.targettest

internal object TargetTestPlan {
    val samples = listOf(
        TargetTestSample("lightac", "lasher_Standard", "WS 002", TargetTestSample.Kind.PROJECTILE),
        TargetTestSample("lightag", "lasher_Standard", "WS 002", TargetTestSample.Kind.PROJECTILE),
        TargetTestSample("taclaser", "brawler_Assault", "WS 003", TargetTestSample.Kind.BEAM, timeMult = 5f),
        TargetTestSample("harpoon_single", "brawler_Assault", "WS 003", TargetTestSample.Kind.MISSILE, timeMult = 15f)
    )
}
