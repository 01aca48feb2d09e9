package calvavo.features.picker

import kotlin.jvm.functions.Function0

/** Weapon-type filter source bound to Weapon state. */
internal class WeaponKindSource(
    private val state: WeaponState,
) : Function0<Any?> {
    /** Return the active weapon-type selection. */
    override fun invoke(): Any? = state.weaponKind
}
