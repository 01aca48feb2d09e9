/*
 * Enumerates three directions as fixed constants: higher, lower or neutral.
 */
package calvavo.features.details

enum class BenefitDirection {
    HIGHER,
    LOWER,
    NEUTRAL
}
