/*
 * Finds the ships, weapons, weapon slots and fighter wings behind the game's native refit and
 * picker UI by walking its objects, since the shown API gives no direct link from a widget to the
 * equipment it stands for. nativeObjects is the shared breadth-first walk: it follows parents,
 * tooltips and every field value, with limits on depth and node count, and most lookups filter its
 * output by type. The target builders pair visible components with a weapon or a wing. The
 * hovered* methods then choose one of those pairs for the mouse position, using the glow fader
 * first, then hit tests, then distance to the component's centre. Wing-bay and installed-item
 * lookups climb the dialog's parent chain through contextRoots before scanning.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSlotAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.diagnostics.ui.UiPerformance.Operation
import calvavo.game.ui.GameAccess
import calvavo.game.ui.contains
import calvavo.game.ui.getCenterX
import calvavo.game.ui.getCenterY
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getParent
import calvavo.game.ui.getWidth

object NativeEquipmentContext {
    /**
     * Collects the lazy walk into a list, for callers that need the whole result rather than
     * stopping at the first match.
     */
    internal fun findNativeObjects(root: Any, maxDepth: Int, maxNodes: Int): List<Any> {
        return nativeObjects(root, maxDepth, maxNodes).toList()
    }

    /**
     * Walks at most 5 levels and 600 objects from root, then applies the carrier preference of
     * selectRefitShip to every ShipAPI found.
     */
    fun refitShip(root: Any): ShipAPI? {
        return selectRefitShip(nativeObjects(root, 5, 600)
            .filterIsInstance<ShipAPI>())
    }

    fun wingCarrier(dialog: UIPanelAPI): ShipAPI? {
        // The counter array exists only while performance statistics are on; the metrics lambda
        // reads index 1 as the number of values the walk offered to its queue, and reports 0 when
        // the array is null.
        val counts = if (RefitSettings.performanceStatistics) IntArray(2) else null
        return UiPerformance.measure(dialog, "wing", Operation.PICKER_CONTEXT_SCAN, {
            linkedMapOf(
                "contextNodesScanned" to (counts?.getOrNull(1) ?: 0),
                "methodInvocations" to (counts?.getOrNull(0) ?: 0),
            )
        }) {
            // Scans the dialog and each parent in turn. The sequence is lazy, so selectRefitShip
            // stops the walk as soon as it returns a ship that has a fleet member.
            selectRefitShip(contextRoots(dialog).asSequence()
                .flatMap { root -> nativeObjects(root, 5, 600, counts) }
                .filterIsInstance<ShipAPI>())
        }
    }

    // Prefers a non-fighter ship backed by a fleet member; otherwise the first non-fighter ship.
    internal fun selectRefitShip(candidates: Sequence<ShipAPI>): ShipAPI? {
        var firstShipLikeFallback: ShipAPI? = null
        for (candidate in candidates) {
            // A ship whose isFighter call throws counts as a fighter and is skipped; a failing
            // fleetMember call counts as no fleet member.
            if (!runCatching { candidate.isFighter }.getOrDefault(true)) {
                val hasFleetMember = runCatching { candidate.fleetMember != null }.getOrDefault(false)
                if (hasFleetMember) return candidate
                if (firstShipLikeFallback == null) firstShipLikeFallback = candidate
            }
        }
        return firstShipLikeFallback
    }

    /**
     * Walks breadth-first from the display and from every UI component held in the display's
     * non-primitive fields, with Iterable fields unpacked, and pairs each component it can tie to
     * a non-blank slot id with that id.
     */
    fun refitWeaponSlotTargets(display: UIComponentAPI): List<Pair<UIComponentAPI, String>> {
        val queue = ArrayDeque<UIComponentAPI>().apply { add(display) }
        // Identity-based set, so components that compare equal but are separate objects are still
        // both visited, and cycles in the tree stop here.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        GameAccess.getFieldsMatching(display, null, null, null, true).asSequence()
            .filter { field -> !field.type.isPrimitive }
            .mapNotNull { field -> runCatching { field.get(display) }.getOrNull() }
            .flatMap { value -> (value as? Iterable<*>)?.asSequence() ?: sequenceOf(value) }
            .filterIsInstance<UIComponentAPI>()
            .forEach { queue.add(it) }
        val targets = mutableListOf<Pair<UIComponentAPI, String>>()
        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            if (!seen.add(component)) continue
            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            val customData = runCatching { GameAccess.invoke(component, "getCustomData") }.getOrNull()
            val buttonPanel = runCatching { GameAccess.invoke(component, "getButtonPanel") }.getOrNull()
            // Resolve the slot from the most direct source first, then fall back to deeper lookups.
            val slot = runCatching { buttonPanel?.let { GameAccess.invoke(it, "getSlot") } as? WeaponSlotAPI }.getOrNull()
                ?: (customData as? WeaponSlotAPI)
                ?: GameAccess.uniqueFieldValue(component, WeaponSlotAPI::class.java)
                ?: tooltip?.let { GameAccess.uniqueFieldValue(it, WeaponSlotAPI::class.java) }
                ?: customData?.let { findNativeObjects(it, maxDepth = 3, maxNodes = 64).filterIsInstance<WeaponSlotAPI>().distinctBy { slot -> slot.id }.singleOrNull() }
                ?: runCatching { GameAccess.invoke(display, "new", component) as? WeaponSlotAPI }.getOrNull()
                ?: customData?.let { runCatching { GameAccess.invoke(display, "new", it) as? WeaponSlotAPI }.getOrNull() }
            val slotId = runCatching { slot?.id }.getOrNull()?.takeIf { it.isNotBlank() }
            // The display itself and components of 1 px or less in either dimension never become
            // targets, but their children are still queued below.
            if (slotId != null && component !== display && getWidth(component) > 1f && getHeight(component) > 1f) {
                targets.add(component to slotId)
            }
            (component as? UIPanelAPI)?.let(::getChildrenCopy)?.forEach { queue.add(it) }
        }
        // Removes repeats by identity hash code, keeping the first pair for each component.
        return targets.distinctBy { System.identityHashCode(it.first) }
    }

    fun refitWeaponTargets(display: UIComponentAPI, ship: ShipAPI): List<Pair<UIComponentAPI, WeaponAPI>> {
        val weapons = runCatching { ship.allWeapons ?: emptyList() }.getOrDefault(emptyList())
        if (weapons.isEmpty()) return emptyList()
        // Slots with a blank or unreadable id are dropped; if two weapons report the same slot id,
        // toMap keeps the later one.
        val weaponsBySlot = weapons
            .mapNotNull { weapon -> runCatching { weapon.slot?.id }.getOrNull()?.takeIf { it.isNotBlank() }?.let { it to weapon } }
            .toMap()
        // Slot components whose slot holds no installed weapon are left out, so an empty mount
        // never counts as a weapon target.
        return refitWeaponSlotTargets(display).mapNotNull { (component, slotId) ->
            weaponsBySlot[slotId]?.let { weapon -> component to weapon }
        }
    }

    /**
     * Builds the targets itself unless the caller passes them in, so a caller that already holds
     * the list can skip the tree walk.
     */
    fun hoveredRefitWeapon(
        display: UIComponentAPI,
        ship: ShipAPI,
        mouseX: Float,
        mouseY: Float,
        targets: List<Pair<UIComponentAPI, WeaponAPI>> = refitWeaponTargets(display, ship),
        diagnostics: Boolean = true,
        requirePointerHit: Boolean = false,
    ): WeaponAPI? {
        // Components whose glow fader is fading in or fully in; these are the ones the game itself
        // shows as hovered.
        val fadedAndHovered = targets.filter { (component, _) -> weaponHoverState(component) in setOf("fading_in", "faded_in") }
        val nativeContainsHits = targets.filter { (component, _) ->
            val buttonPanel = runCatching { GameAccess.invoke(component, "getButtonPanel") }.getOrNull()
            // The hit test is read from the component's button panel with no arguments; a missing
            // panel, a failed call or a non-Boolean result all count as a miss.
            runCatching { buttonPanel?.let { GameAccess.invoke(it, "exactContainsIfPositionContains") } as? Boolean }.getOrNull() == true
        }
        val coordinateHits = targets.filter { (component, _) -> contains(component, mouseX, mouseY) }
        // Each tier is used only when the one before it found nothing, and the nearest centre
        // decides within a tier. With requirePointerHit the fader tier is skipped, so a glow that
        // is still fading never picks a weapon the pointer is not on.
        val selected = if (requirePointerHit) {
            nearestWeaponTarget(mouseX, mouseY, nativeContainsHits)
                ?: nearestWeaponTarget(mouseX, mouseY, coordinateHits)
        } else {
            nearestWeaponTarget(mouseX, mouseY, fadedAndHovered)
                ?: nearestWeaponTarget(mouseX, mouseY, nativeContainsHits)
                ?: nearestWeaponTarget(mouseX, mouseY, coordinateHits)
        }
        // Logs even when nothing is selected, so an empty selectedSlot next to the per-target
        // bounds and hover states shows why a hover was missed.
        if (diagnostics && RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.event("refit_details", "weapon_slot_hit", linkedMapOf(
                "mouse" to linkedMapOf("x" to mouseX, "y" to mouseY),
                "targetCount" to targets.size,
                "nativeHovered" to fadedAndHovered.map { runCatching { it.second.slot?.id }.getOrNull() },
                "exactHits" to nativeContainsHits.map { runCatching { it.second.slot?.id }.getOrNull() },
                "coordinateHits" to coordinateHits.map { runCatching { it.second.slot?.id }.getOrNull() },
                "selectionMethod" to if (!requirePointerHit && fadedAndHovered.isNotEmpty()) "native_hover_fader" else if (nativeContainsHits.isNotEmpty()) "native_exact" else "nearest_center",
                "selectedSlot" to runCatching { selected?.second?.slot?.id }.getOrNull(),
                "selectedWeapon" to runCatching { selected?.second?.spec?.weaponId }.getOrNull(),
                "targets" to targets.map { (component, weapon) ->
                    linkedMapOf("slot" to runCatching { weapon.slot?.id }.getOrNull(),
                        "weapon" to runCatching { weapon.spec?.weaponId }.getOrNull(),
                        "bounds" to PickerDiagnostics.bounds(component),
                        "hoverState" to weaponHoverState(component),
                        "glow" to runCatching { GameAccess.invoke(component, "getGlowAmount") as? Float }.getOrNull(),
                        "contains" to contains(component, mouseX, mouseY))
                },
            ))
        }
        return selected?.second
    }

    /**
     * Returns no targets when the ship's variant lists no wings, or when reading it fails. This
     * saves a walk of up to 600 components when no match is possible.
     */
    fun refitWingTargets(refitPanel: UIPanelAPI, ship: ShipAPI): List<Pair<UIComponentAPI, FighterWingSpecAPI>> {
        val installedWings = runCatching { (ship.variant?.wings ?: emptyList()).toSet() }.getOrDefault(emptySet())
        if (installedWings.isEmpty()) return emptyList()
        val queue = ArrayDeque<Pair<UIComponentAPI, Int>>()
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        // Seeds the queue with the panel's children and with components held in its fields, all at
        // depth 0, so anything reachable only through a field begins a fresh depth count.
        getChildrenCopy(refitPanel).forEach { queue.add(it to 0) }
        GameAccess.getFieldsMatching(refitPanel, null, null, null, true).asSequence()
            .filter { field -> !field.type.isPrimitive }
            .mapNotNull { field -> runCatching { field.get(refitPanel) }.getOrNull() }
            .flatMap { value -> (value as? Iterable<*>)?.asSequence() ?: sequenceOf(value) }
            .filterIsInstance<UIComponentAPI>()
            .forEach { queue.add(it to 0) }
        val targets = mutableListOf<Pair<UIComponentAPI, FighterWingSpecAPI>>()
        val nodeLimit = 600
        val depthLimit = 16
        // The walk stops once 600 distinct components have been seen, and panels deeper than 16
        // levels are not expanded, which bounds the cost on large refit screens.
        while (queue.isNotEmpty() && seen.size < nodeLimit) {
            val (component, depth) = queue.removeFirst()
            if (!seen.add(component)) continue
            val tooltip = runCatching { GameAccess.invoke(component, "getTooltip") }.getOrNull()
            val customData = runCatching { GameAccess.invoke(component, "getCustomData") }.getOrNull()
            val buttonPanel = runCatching { GameAccess.invoke(component, "getButtonPanel") }.getOrNull()
            val directCandidates = sequenceOf(
                GameAccess.uniqueFieldValue(component, FighterWingSpecAPI::class.java),
                tooltip?.let { GameAccess.uniqueFieldValue(it, FighterWingSpecAPI::class.java) },
                customData as? FighterWingSpecAPI,
                buttonPanel?.let { GameAccess.uniqueFieldValue(it, FighterWingSpecAPI::class.java) },
            ).filterNotNull()
            val nestedCandidates = sequenceOf(tooltip, customData, buttonPanel).filterNotNull()
                .flatMap { root -> findNativeObjects(root, 3, 64).asSequence() }
                .filterIsInstance<FighterWingSpecAPI>()
            // Only a single unambiguous installed wing marks the component as a wing target.
            (directCandidates + nestedCandidates)
                .filter { runCatching { it.id in installedWings }.getOrDefault(false) }
                .distinctBy { wing -> wing.id }
                .toList()
                .singleOrNull()
                ?.let { wing -> if (getWidth(component) > 1f && getHeight(component) > 1f) targets.add(component to wing) }
            // Children are queued whether or not this component matched, since a wing card's own
            // children may hold other targets.
            if (depth < depthLimit) (component as? UIPanelAPI)?.let(::getChildrenCopy)?.forEach { queue.add(it to (depth + 1)) }
        }
        return targets.distinctBy { System.identityHashCode(it.first) }
    }

    fun hoveredRefitWing(refitPanel: UIPanelAPI, ship: ShipAPI, mouseX: Float, mouseY: Float): FighterWingSpecAPI? {
        val targets = refitWingTargets(refitPanel, ship)
        // Prefers components the game shows as glowing and falls back to those under the pointer
        // only when none glow. Among the candidates the nearest centre wins: with the mouse at
        // (100,100), centres at (110,100) and (100,130) score 100 and 900, so the first is chosen.
        val selected = targets.filter { (component, _) -> wingHoverState(component) }
            .ifEmpty { targets.filter { (component, _) -> contains(component, mouseX, mouseY) } }
            .minByOrNull { (component, _) ->
                val dx = mouseX - getCenterX(component)
                val dy = mouseY - getCenterY(component)
                dx * dx + dy * dy
            }
        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.event("refit_details", "wing_slot_hit", linkedMapOf(
                "mouse" to linkedMapOf("x" to mouseX, "y" to mouseY),
                "targetCount" to targets.size,
                "hoveredCount" to targets.count { (component, _) -> wingHoverState(component) },
                "coordinateHits" to targets.filter { (component, _) -> contains(component, mouseX, mouseY) }.map { (_, wing) -> runCatching { wing.id }.getOrNull() },
                "selectedWing" to runCatching { selected?.second?.id }.getOrNull(),
                "targets" to targets.map { (component, wing) ->
                    linkedMapOf("wing" to runCatching { wing.id }.getOrNull(),
                        "bounds" to PickerDiagnostics.bounds(component),
                        "hovered" to wingHoverState(component),
                        "contains" to contains(component, mouseX, mouseY))
                },
            ))
        }
        return selected?.second
    }

    /**
     * Gives a label rather than a Boolean so the diagnostics can tell a component with no glow
     * fader ("unavailable") apart from one whose fader is idle ("inactive").
     */
    private fun weaponHoverState(component: UIComponentAPI): String {
        val fader = runCatching { GameAccess.invoke(component, "getGlowFader") }.getOrNull() ?: return "unavailable"
        if (runCatching { GameAccess.invoke(fader, "isFadingIn") as? Boolean }.getOrNull() == true) return "fading_in"
        if (runCatching { GameAccess.invoke(fader, "isFadedIn") as? Boolean }.getOrNull() == true) return "faded_in"
        return "inactive"
    }

    private fun nearestWeaponTarget(
        mouseX: Float,
        mouseY: Float,
        candidates: List<Pair<UIComponentAPI, WeaponAPI>>,
    ): Pair<UIComponentAPI, WeaponAPI>? {
        // Squared distance is enough for the comparison, since ordering by it matches ordering by
        // true distance. An empty list gives null, which lets the caller move to the next tier.
        return candidates.minByOrNull { (component, _) ->
            val dx = mouseX - getCenterX(component)
            val dy = mouseY - getCenterY(component)
            dx * dx + dy * dy
        }
    }

    /**
     * True only when the component has a glow fader that reports fading in or faded in; any failed
     * call counts as not hovered.
     */
    private fun wingHoverState(component: UIComponentAPI): Boolean {
        val fader = runCatching { GameAccess.invoke(component, "getGlowFader") }.getOrNull() ?: return false
        if (runCatching { GameAccess.invoke(fader, "isFadingIn") as? Boolean }.getOrNull() == true) return true
        return runCatching { GameAccess.invoke(fader, "isFadedIn") as? Boolean }.getOrNull() == true
    }

    // The dialog itself plus up to ten dialog or UI parents above it.
    internal fun contextRoots(dialog: UIPanelAPI): List<Any> {
        val roots = mutableListOf<Any>(dialog)
        var current: Any? = dialog
        repeat(10) {
            // Tries the dialog-specific parent first and the plain UI parent second. Once both
            // give null, current stays null and the remaining iterations add nothing, so the list
            // holds at most eleven entries.
            val next = runCatching { current?.let { GameAccess.invoke(it, "getDialogParent") } }.getOrNull()
                ?: runCatching { (current as? UIComponentAPI)?.let { getParent(it) } }.getOrNull()
            current = next
            next?.let(roots::add)
        }
        return roots
    }

    fun installedWeapon(dialog: UIPanelAPI, slot: WeaponSlotAPI?): WeaponAPI? {
        // Without both a slot id and the weapon spec from getOther there is nothing to match, so
        // the method returns null before any scan.
        val slotId = runCatching { slot?.id }.getOrNull() ?: return null
        val weaponId = runCatching { (GameAccess.invoke(dialog, "getOther") as? WeaponSpecAPI)?.weaponId }
            .getOrNull() ?: return null
        val roots = contextRoots(dialog)
        val identities = Collections.newSetFromMap(IdentityHashMap<WeaponAPI, Boolean>())
        return roots
            .asSequence().flatMap { root -> nativeObjects(root, 5, 600) }
            .flatMap { value ->
                val weapon = if (value is WeaponAPI) value else runCatching { GameAccess.invoke(value, "getWeapon") as? WeaponAPI }.getOrNull()
                listOfNotNull(weapon).asSequence()
            }
            .filter { identities.add(it) }
            .singleOrNull { weapon ->
                runCatching { weapon.slot?.id == slotId && weapon.spec?.weaponId == weaponId }
                    .getOrDefault(false)
            }
    }

    /**
     * resolved says whether the bay could be read at all; specId is the wing mounted in it, or
     * null when the bay is empty.
     */
    data class WingBayState(val resolved: Boolean, val specId: String?) {
        /**
         * The reason is chosen in order: unresolved first, then an empty bay, otherwise a mounted
         * item whose card could not be resolved.
         */
        fun missingCardReason(): String = when {
            !resolved -> "mounted_state_unresolved"
            specId == null -> "no_mounted_item"
            else -> "mounted_item_unresolved"
        }
    }

    /**
     * Pure form of the bay lookup. An index past the end of the list, or a blank id, counts as
     * resolved and empty: index 3 on ["a","b"] gives (true, null) and "no_mounted_item".
     */
    internal fun wingBayState(index: Int?, wings: List<String>?): WingBayState =
        if (index == null || index < 0 || wings == null) WingBayState(false, null)
        else WingBayState(true, wings.getOrNull(index)?.takeIf { it.isNotBlank() })

    /**
     * Treats a missing or negative bay index, no carrier among the context roots, no variant, or a
     * failing getWing call as unresolved rather than empty.
     */
    fun wingBayState(dialog: UIPanelAPI): WingBayState {
        val index = runCatching { (GameAccess.invoke(dialog, "getWingIndex") as? Number)?.toInt() }.getOrNull()
            ?: return WingBayState(false, null)
        if (index < 0) return WingBayState(false, null)
        // Takes the carrier from the first root where the bounded scan finds one, so roots closer
        // to the dialog win.
        val carrier = contextRoots(dialog).asSequence()
            .mapNotNull { value -> refitShip(value) }
            .firstOrNull() ?: return WingBayState(false, null)
        val variant = runCatching { carrier.variant }.getOrNull() ?: return WingBayState(false, null)
        return runCatching {
            WingBayState(true, variant.getWing(index)?.id)
        }.getOrDefault(WingBayState(false, null))
    }

    /**
     * Example: spec "x", bay 1 and fitted ["y","x"] gives true; bay 2 gives false because
     * getOrNull returns null; a null spec id never matches, even against an empty bay.
     */
    internal fun wingMountedAtBay(specId: String?, bayIndex: Int?, fittedWings: List<String>?): Boolean =
        specId != null && bayIndex != null && bayIndex >= 0 && fittedWings?.getOrNull(bayIndex) == specId

    fun installedWingCarrier(dialog: UIPanelAPI, expected: FighterWingSpecAPI?): ShipAPI? {
        // A missing or blank id becomes empty and ends the lookup, because an empty id can never
        // name a wing.
        val expectedId = runCatching { expected?.id }.getOrNull().orEmpty()
        if (expectedId.isBlank()) return null
        val roots = contextRoots(dialog)
        val identities = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
        return roots.asSequence()
            .flatMap { root -> nativeObjects(root, 5, 600) }
            .filterIsInstance<ShipAPI>()
            .filter { identities.add(it) }
            .singleOrNull { ship ->
                runCatching { (ship.variant?.wings ?: emptyList()).contains(expectedId) }.getOrDefault(false)
            }
    }

    data class InstalledWing(val spec: FighterWingSpecAPI, val carrier: ShipAPI)

    /**
     * A caller that already holds the carrier can pass it in to skip the fallback scan of up to
     * 600 objects per root.
     */
    fun installedWing(dialog: UIPanelAPI, currentCarrier: ShipAPI? = null): InstalledWing? {
        val measuredRoots = UiPerformance.measure(dialog, "wing", Operation.WING_CONTEXT_ROOTS) {
            contextRoots(dialog)
        }
        val carrier = currentCarrier ?: UiPerformance.measure(dialog, "wing", Operation.WING_CARRIER_FALLBACK) {
            measuredRoots.asSequence()
                .mapNotNull { root -> refitShip(root) }
                .firstOrNull()
        } ?: return null
        /**
         * A failed or non-numeric read gives null, and that sends the lookup to the hover fallback
         * below.
         */
        val bayIndex = runCatching { (GameAccess.invoke(dialog, "getWingIndex") as? Number)?.toInt() }
            .getOrNull()
        val carrierWings = runCatching { carrier.variant?.wings }.getOrNull()
        // A valid bay index lets the wing be read straight from the carrier's variant.
        if (bayIndex != null && carrierWings != null && bayIndex in 0 until carrierWings.size) {
            // A null wing in a valid bay gives null here; the hover fallback is not tried.
            return UiPerformance.measure(dialog, "wing", Operation.PICKER_BAY_READ) {
                runCatching { carrier.variant?.getWing(bayIndex) }.getOrNull()?.let { InstalledWing(it, carrier) }
            }
        }
        val stats = if (RefitSettings.performanceStatistics) IntArray(2) else null
        var roots = 0
        // Otherwise fall back to the hovered wing among the native context objects.
        return UiPerformance.measure(dialog, "wing", Operation.WING_HOVER_FALLBACK, {
            // The roots counter adds the number of roots walked to the node count; the bay is
            // reported when known.
            linkedMapOf(
                "contextNodesScanned" to ((stats?.getOrNull(1) ?: 0) + roots),
                "methodInvocations" to (stats?.getOrNull(0) ?: 0),
            ).apply { bayIndex?.let { put("bay", it) } }
        }) {
            // Keeps only glowing components whose custom data is a wing spec fitted on the
            // carrier, and takes the first one in walk order, root by root.
            measuredRoots.asSequence().flatMap { root ->
                roots++
                nativeObjects(root, 5, 600, stats)
            }.filterIsInstance<UIComponentAPI>()
                .filter { component -> wingHoverState(component) }
                .mapNotNull { component ->
                    runCatching { GameAccess.invoke(component, "getCustomData") as? FighterWingSpecAPI }.getOrNull()
                }
                .firstOrNull { spec ->
                    runCatching { carrier.variant?.wings.orEmpty().contains(spec.id) }.getOrDefault(false)
                }
                ?.let { InstalledWing(it, carrier) }
        }
    }

    /**
     * Lazy breadth-first walk over the object graph. Each object is yielded once, tracked by
     * identity. Strings and boxed primitives are skipped, since their fields lead nowhere useful.
     * Because it is lazy, a caller that stops early, as firstOrNull does, also stops the walk.
     */
    internal fun nativeObjects(
        root: Any,
        maxDepth: Int,
        maxNodes: Int,
        stats: IntArray? = null,
    ): Sequence<Any> = sequence {
        val seen = IdentityHashMap<Any, Boolean>()
        val queue = ArrayDeque<Pair<Any, Int>>(); queue += root to 0
        var visited = 0
        while (queue.isNotEmpty() && visited < maxNodes) {
            val (current, depth) = queue.removeFirst()
            // put returns the old value, which is non-null only for an object already seen, so
            // this check both records and rejects repeats. Skipped objects do not count toward
            // maxNodes.
            if (seen.put(current, true) != null || current is CharSequence ||
                current::class.javaPrimitiveType != null) continue
            visited++; yield(current)
            // Objects at maxDepth are still yielded, but their neighbours are not queued.
            if (depth >= maxDepth) continue
            // Counts every value offered, nulls included, in slot 1. The queue plus visited count
            // is capped at maxNodes: at visited 598 with one object queued, the sum is 599, so one
            // more value is admitted and the next, at 600, is refused.
            fun visit(value: Any?) { if (stats != null) stats[1]++
                    if (value != null && queue.size + visited < maxNodes) queue += value to depth + 1 }
            visit(runCatching { GameAccess.invoke(current, "getParent") }.getOrNull())
            visit(runCatching { GameAccess.invoke(current, "getTooltip") }.getOrNull())
            // Reads every field, including those declared on parent classes where GameAccess
            // provides them; a field that cannot be read adds nothing, and a failed field listing
            // ends the expansion of this object.
            runCatching { GameAccess.getFieldsMatching(current, null, null, null, true) }.getOrNull().orEmpty()
                .forEach { field -> visit(runCatching { field.get(current) }.getOrNull()) }
        }
    }
}
