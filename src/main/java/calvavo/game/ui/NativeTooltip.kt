/*
 * Mounts the game's own tooltip panels on refit-screen controls: either stock ship and
 * fighter-wing stat tooltips, built by game factory methods looked up by class name, or custom
 * expandable tooltips filled by a caller's lambda. Every successful attach records the tooltip
 * against its target in a weak map. keepAbovePicker later reads that map to lift the tooltip's
 * branch above a picker panel under the same root. All attach and reorder paths catch their own
 * failures and return false rather than throw. The dumped set makes each distinct log key be
 * written only once for the life of this object.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipVariantAPI
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI.TooltipLocation
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.loading.specs.HullVariantSpec
import com.fs.starfarer.ui.impl.StandardTooltipV2
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

internal object NativeTooltip {
    /**
     * Keys of log events already written. A repeated key makes add return false, which suppresses
     * the duplicate log.
     */
    private val dumped = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Maps each target to its last attached tooltip, with weak keys and weak values. A later
     * attach on the same target overwrites the entry.
     */
    private val registered = Collections.synchronizedMap(WeakHashMap<UIComponentAPI, WeakReference<UIComponentAPI>>())
    // Controls whose tooltip layer reordering failed once; they are skipped afterwards.
    private val failedLayers = WeakHashMap<UIComponentAPI, Boolean>()

    /**
     * Wraps the variant in a new fleet member and asks createFleetMemberStatsTooltip for the stock
     * stat tooltip, then mounts it above the target. The provider's o00000 hands back the same
     * variant cast to HullVariantSpec.
     */
    fun attachShip(target: UIComponentAPI, variant: ShipVariantAPI): Boolean = runCatching {
        val member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant)
        val factory = Class.forName(
            "com.fs.starfarer.ui.impl.StandardTooltipV2",
            false,
            TooltipMakerAPI::class.java.classLoader
        )
        val provider = object : StandardTooltipV2.o0 {
            override fun o00000(): HullVariantSpec = variant as HullVariantSpec
        }
        // requireNotNull turns a null factory result into a failure, so the getOrElse branch
        // reports it instead of registering nothing.
        val tooltip = requireNotNull(GameAccess.invoke(
            factory,
            "createFleetMemberStatsTooltip",
            member,
            provider,
            null
        ))
        GameAccess.invoke(StandardTooltipV2Expandable::class.java, "addTooltipAbove", target, tooltip)
        registered[target] = WeakReference(tooltip as UIComponentAPI)
        if (RefitSettings.dumpUiDiagnostics) {
            // The hull id is read under runCatching. A missing id yields the key "ship|null", and
            // all variants of one hull share a single log line.
            val key = "ship|${runCatching { variant.hullSpec?.hullId }.getOrNull()}"
            if (dumped.add(key)) RFDebugLog.event("tooltip", "ship_registered", linkedMapOf(
                "hull" to runCatching { variant.hullSpec?.hullId }.getOrNull(),
                "targetClass" to target.javaClass.name,
                "factory" to "createFleetMemberStatsTooltip"
            ))
        }
        true
    }.getOrElse { failure ->
        val key = "ship_failed|${runCatching { variant.hullSpec?.hullId }.getOrNull()}|${failure.javaClass.name}"
        if (dumped.add(key)) RFDebugLog.error("Stock ship tooltip unavailable", failure)
        false
    }

    fun attachFighter(target: UIComponentAPI, wingId: String): Boolean = runCatching {
        val spec = Global.getSettings().getFighterWingSpec(wingId)
        val factory = Class.forName(
            "com.fs.starfarer.ui.impl.CargoTooltipFactory",
            false,
            TooltipMakerAPI::class.java.classLoader
        )
        // As in attachShip, a null result from the factory becomes a failure before anything is
        // mounted or registered.
        val tooltip = requireNotNull(GameAccess.invoke(factory, "super", null, spec, 1, null, true))
        GameAccess.invoke(StandardTooltipV2Expandable::class.java, "addTooltipAbove", target, tooltip)
        registered[target] = WeakReference(tooltip as UIComponentAPI)
        if (RefitSettings.dumpUiDiagnostics && dumped.add("fighter|$wingId")) {
            RFDebugLog.event("tooltip", "fighter_registered", linkedMapOf(
                "wing" to wingId,
                "targetClass" to target.javaClass.name
            ))
        }
        true
    }.getOrElse { failure ->
        if (dumped.add("fighter_failed|$wingId|${failure.javaClass.name}")) {
            RFDebugLog.error("Stock fighter tooltip unavailable: $wingId", failure)
        }
        false
    }

    /**
     * Builds a custom expandable tooltip of the given width and mounts it on the side named by
     * location. The create lambda writes its content into the tooltip itself.
     */
    fun attach(
        target: UIComponentAPI,
        width: Float,
        location: TooltipLocation,
        create: (TooltipMakerAPI) -> Unit
    ): Boolean = runCatching {
        val tooltip = object : StandardTooltipV2Expandable(width, false, true) {
            // The expanded flag is ignored, so the lambda builds the same content in both states.
            override fun createImpl(expanded: Boolean) = create(this)
        }
        val method = when (location) {
            TooltipLocation.LEFT -> "addTooltipLeft"
            TooltipLocation.RIGHT -> "addTooltipRight"
            TooltipLocation.ABOVE -> "addTooltipAbove"
            TooltipLocation.BELOW -> "addTooltipBelow"
        }
        GameAccess.invoke(StandardTooltipV2Expandable::class.java, method, target, tooltip)
        registered[target] = WeakReference(tooltip)
        // Logged once per target class and method. For example, two controls of one class both
        // placed LEFT produce one event.
        val key = "registered|${target.javaClass.name}|$method"
        if (RefitSettings.dumpUiDiagnostics && dumped.add(key)) {
            RFDebugLog.event("tooltip", "registered", linkedMapOf(
                "targetClass" to target.javaClass.name,
                "method" to method,
                "location" to location.name,
                "width" to width
            ))
        }
        true
    }.getOrElse { failure ->
        val key = "failed|${target.javaClass.name}|${failure.javaClass.name}|${failure.message.orEmpty()}"
        if (RefitSettings.dumpUiDiagnostics && dumped.add(key)) {
            RFDebugLog.event("tooltip", "registration_failed", linkedMapOf(
                "targetClass" to target.javaClass.name,
                "location" to location.name,
                "error" to "${failure.javaClass.name}: ${failure.message.orEmpty()}"
            ))
        }
        false
    }

    fun keepAbovePicker(target: UIComponentAPI, picker: UIPanelAPI): Boolean {
        if (failedLayers[target] == true) return false
        // Prefers the tooltip registered here, but only while it still has a parent. Otherwise it
        // asks the target for its current tooltip, and gives up if neither is available.
        val tooltip = registered[target]?.get()
            ?.takeIf { it.parent != null }
            ?: runCatching { GameAccess.invoke(target, "getTooltip") as? UIComponentAPI }.getOrNull()
            ?: return false
        val root = picker.parent ?: return false
        // Reordering happens among the root's direct children, so the tooltip is lifted through
        // the child branch that contains it.
        val tooltipBranch = NativePanelTree.directChildContaining(root, tooltip) ?: return false
        // A tooltip nested inside the picker cannot be moved above it as a sibling.
        if (tooltipBranch === picker) return false
        // Child order is snapshotted before the move only when it will be logged.
        val before = if (RefitSettings.dumpUiDiagnostics) root.childrenCopy else emptyList()
        // Returns the flag from orderAbovePersistentSiblings. An exception returns false and marks
        // the target, so the check at the top of this method skips that target on every later
        // call.
        return runCatching {
            NativeLayerOrder.orderAbovePersistentSiblings(tooltipBranch, listOf(picker))
        }.onSuccess { raised ->
            if (raised && RefitSettings.dumpUiDiagnostics) {
                val after = root.childrenCopy
                RFDebugLog.event(
                    "tooltip",
                    "layer_promoted",
                    linkedMapOf(
                        "targetClass" to target.javaClass.name,
                        "tooltipClass" to tooltip.javaClass.name,
                        "rootClass" to root.javaClass.name,
                        "pickerClass" to picker.javaClass.name,
                        "tooltipIndexBefore" to before.indexOfFirst { it === tooltipBranch },
                        "pickerIndexBefore" to before.indexOfFirst { it === picker },
                        "tooltipIndexAfter" to after.indexOfFirst { it === tooltipBranch },
                        "pickerIndexAfter" to after.indexOfFirst { it === picker }
                    )
                )
            }
        }.onFailure { failure ->
            failedLayers[target] = true
            RFDebugLog.error("Tooltip layer writes disabled for this control", failure)
        }.getOrDefault(false)
    }

    fun dumpMounted(context: String, target: UIComponentAPI) {
        if (!RefitSettings.dumpUiDiagnostics) return
        val chain = mutableListOf<Map<String, Any?>>()
        var node: Any? = target
        var depth = 0
        // Walks up from the target through at most 16 levels. It stops at the first parent that is
        // null or not a UI component.
        while (node is UIComponentAPI && depth < 16) {
            val parent = runCatching { GameAccess.invoke(node, "getParent") as? UIPanelAPI }.getOrNull()
            val siblings = parent?.let {
                // A failed child lookup gives an empty list, which is recorded as siblingIndex -1
                // and siblingCount 0.
                runCatching { GameAccess.invoke(it, "getChildrenCopy") as? List<*> }.getOrNull().orEmpty()
            }.orEmpty()
            chain += linkedMapOf(
                "depth" to depth,
                "class" to node.javaClass.name,
                "x" to node.position.x,
                "y" to node.position.y,
                "width" to node.position.width,
                "height" to node.position.height,
                "siblingIndex" to siblings.indexOfFirst { it === node },
                "siblingCount" to siblings.size
            )
            node = parent
            depth++
        }
        // The key is the context plus each level's class and position, for example
        // "hover|Button:2/5>Panel:0/1". The same tree is dumped once, but a control that moves is
        // dumped again.
        val key = "$context|${chain.joinToString(">") { "${it["class"]}:${it["siblingIndex"]}/${it["siblingCount"]}" }}"
        if (!dumped.add(key)) return
        // These lookups run only for a new key, and each one yields null if the call fails.
        val ownTooltip = runCatching { GameAccess.invoke(target, "getTooltip")?.javaClass?.name }.getOrNull()
        val top = runCatching { GameAccess.invoke(target, "findTopAncestor")?.javaClass?.name }.getOrNull()
        RFDebugLog.event("tooltip", "mounted_tree", linkedMapOf(
            "context" to context,
            "targetClass" to target.javaClass.name,
            "tooltipClass" to ownTooltip,
            "topAncestorClass" to top,
            "chain" to chain
        ))
    }
}
