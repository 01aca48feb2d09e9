/*
 * Gathers a weapon's id, title, semantics, titled row sections and a custom-behavior flag.
 * Annotations and mechanisms default to empty, and mechanisms form a set, so duplicate strings
 * collapse.
 */
package calvavo.features.details

data class WeaponDetailSnapshot(
    val weaponId: String,
    val title: String,
    val semantics: WeaponSemantics,
    val sections: List<WeaponDetailSection>,
    val customBehavior: Boolean,
    val annotations: List<DetailAnnotation> = emptyList(),
    val mechanisms: Set<String> = emptySet(),
)
