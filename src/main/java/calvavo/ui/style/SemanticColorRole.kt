package calvavo.ui.style

/**
 * Lists semantic coloring categories: weapon kinds, availability levels, favorite, blacklist,
 * similarity and extra mechanism.
 */
enum class SemanticColorRole {
    WEAPON_BALLISTIC,
    WEAPON_ENERGY,
    WEAPON_MISSILE,
    AVAILABILITY_OWNED,
    AVAILABILITY_LEGAL,
    AVAILABILITY_ILLEGAL,
    FAVORITE,
    BLACKLIST,
    SIMILARITY,
    EXTRA_MECHANISM,
}
