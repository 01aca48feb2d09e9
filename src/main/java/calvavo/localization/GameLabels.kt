/*
 * Turns a hull size name into its localized label through I18n and returns the name unchanged when
 * it is not one of the five listed sizes.
 */
package calvavo.localization

internal object GameLabels {
    private val hullSizes = mapOf(
        "FIGHTER" to "wing.details.hullSize.fighter",
        "FRIGATE" to "wing.details.hullSize.frigate",
        "DESTROYER" to "wing.details.hullSize.destroyer",
        "CRUISER" to "wing.details.hullSize.cruiser",
        "CAPITAL_SHIP" to "wing.details.hullSize.capital_ship"
    )

    fun hullSize(name: String) = hullSizes[name]?.let(I18n::text) ?: name
}
