package calvavo.features.details

import com.fs.starfarer.api.combat.WeaponAPI

/** True when both weapons are known and the hovered one is a different instance from the current one. */
fun slotDetailTargetChanged(
    current: WeaponAPI?,
    hovered: WeaponAPI?,
): Boolean = current != null && hovered != null && current !== hovered
